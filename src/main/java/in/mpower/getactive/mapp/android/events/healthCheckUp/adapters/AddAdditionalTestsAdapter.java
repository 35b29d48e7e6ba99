/*
 * Shows the tests the user can still add, one row each with the test name, its price and an add
 * button. onCreateViewHolder inflates the row and the view holder looks up its three views once.
 * onBindViewHolder fills them from the list entry at that position and wires the button, so a tap
 * hands that entry to the AdditionalTestInterface as SELECTED. The adapter only reads the list it
 * holds by reference, so what happens to the list after a tap is up to the callback's owner.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.TestSelectedOrRemoved;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.AdditionalTestInterface;

import java.util.List;

public class AddAdditionalTestsAdapter extends RecyclerView.Adapter<AddAdditionalTestsAdapter.AddAdditionalTestViewHolder> {

    /**
     * Backing list, indexed by adapter position in onBindViewHolder and sized by getItemCount; it
     * is the caller's list, not a copy.
     */
    private List<TestProfileDetail> additionalTestsToSelect;

    /**
     * Receives every add tap; the listener calls it without a check, so it must be non-null before
     * any row can be tapped.
     */
    private AdditionalTestInterface anInterface;

    public List<TestProfileDetail> getAdditionalTestsToSelect() {
        return additionalTestsToSelect;
    }

    /**
     * Only swaps the reference and calls no notify method, so rows on screen change only after the
     * caller refreshes the RecyclerView.
     */
    public void setAdditionalTestsToSelect(List<TestProfileDetail> additionalTestsToSelect) {
        this.additionalTestsToSelect = additionalTestsToSelect;
    }

    public AddAdditionalTestsAdapter(List<TestProfileDetail> additionalTestsToSelect, AdditionalTestInterface anInterface) {
        this.additionalTestsToSelect = additionalTestsToSelect;
        this.anInterface = anInterface;
    }

    @NonNull
    @Override
    public AddAdditionalTestsAdapter.AddAdditionalTestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_additional_tests_list_item,parent,false);
        return new AddAdditionalTestViewHolder(view);
    }

    /**
     * Holds the row's views so binding a recycled row needs no further findViewById calls.
     */
    static class AddAdditionalTestViewHolder extends RecyclerView.ViewHolder{
        private TextView testPrice;
        private TextView testName;
        private Button addButton;

        public AddAdditionalTestViewHolder(View itemView) {
            super(itemView);
            testPrice = itemView.findViewById(R.id.add_additional_test_price_tv);
            testName  = itemView.findViewById(R.id.add_additional_test_name_tv);
            addButton = itemView.findViewById(R.id.add_additional_test_button);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull AddAdditionalTestViewHolder holder, int position) {
        // Declared final so the click listener below captures the entry bound now; a recycled
        // holder gets a fresh listener on its next bind.
        final TestProfileDetail additionalTest = additionalTestsToSelect.get(position);
        holder.testName.setText(additionalTest.getName());
        // Chargeable tests show the rupee sign followed by String.valueOf of the amount, e.g. an
        // amount of 450 prints "₹450"; every other test shows "Free".
        if(additionalTest.isChargeable()){
            holder.testPrice.setText("₹".concat(String.valueOf(additionalTest.getAmount())));
        }else{
            holder.testPrice.setText("Free");
        }
        // Replaced on every bind, so the button always reports the entry currently shown, not one
        // from the holder's earlier position.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anInterface.didAdditionalTestAddedOrRemoved(additionalTest, TestSelectedOrRemoved.SELECTED);
            }
        });
    }

    @Override
    public int getItemCount() {
        return additionalTestsToSelect.size();
    }
}
