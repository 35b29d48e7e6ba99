// Stand-in for Google Fit (play-services-fitness): the sign-in extension naming the data types and access asked for.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final Set<Scope> scopes;

    private FitnessOptions(Set<Scope> scopes) { this.scopes = scopes; }

    public static Builder builder() { return new Builder(); }

    @Override public int getExtensionType() { return FITNESS; }

    @Override public Bundle toBundle() { return new Bundle(); }

    @Override public List<Scope> getImpliedScopes() { return new ArrayList<>(scopes); }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        Builder() { }

        /** Distance is a location type; the other types the app asks for are activity types. */
        public Builder addDataType(DataType dataType, int access) {
            boolean write = access == ACCESS_WRITE;
            // Any type but distance maps to an activity scope here; Fit maps body, nutrition and
            // other types to their own scopes.
            scopes.add(new Scope(dataType.equals(DataType.TYPE_DISTANCE_DELTA)
                    ? (write ? Scopes.FITNESS_LOCATION_READ_WRITE : Scopes.FITNESS_LOCATION_READ)
                    : (write ? Scopes.FITNESS_ACTIVITY_READ_WRITE : Scopes.FITNESS_ACTIVITY_READ)));
            return this;
        }

        public FitnessOptions build() { return new FitnessOptions(new LinkedHashSet<>(scopes)); }
    }
}
