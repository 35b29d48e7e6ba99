// Stand-in for Google+ (play-services-plus): the profile fields the app reads.
package com.google.android.gms.plus.model.people;

public interface Person {
    boolean hasImage();
    Image getImage();
    boolean hasDisplayName();
    String getDisplayName();
    boolean hasBirthday();
    String getBirthday();
    boolean hasGender();
    int getGender();
    boolean hasName();
    Name getName();

    interface Image {
        String getUrl();
    }

    interface Name {
        String getGivenName();
        String getFamilyName();
    }
}
