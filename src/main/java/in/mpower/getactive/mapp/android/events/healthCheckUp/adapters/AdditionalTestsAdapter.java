/*
 * Lists the tests already chosen, each row with name, price and a cross icon whose tap reports
 * that test to AdditionalTestInterface as REMOVED. Chargeable rows always show the cross. Free
 * rows show it only while isFreeTestCancellable is true, and hide it with INVISIBLE, which keeps
 * its space so rows stay aligned. The list and flag setters just change fields, so their effect
 * shows on the next bind after the caller refreshes the view.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.TestSelectedOrRemoved;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.AdditionalTestInterface;

import java.util.List;

public class AdditionalTestsAdapter extends RecyclerView.Adapter<AdditionalTestsAdapter.AdditionalTestsViewHolder> {

    /**
     * Caller's list, read by position and size; the adapter never changes it.
     */
    private List<TestProfileDetail> additionalTestsSelected;
    private AdditionalTestInterface anInterface;

    /**
     * Boxed Boolean defaulting to true; onBindViewHolder unboxes it, so a null passed to the
     * setter would throw once a free test is bound.
     */
    private Boolean isFreeTestCancellable = true;

    public void setFreeTestCancellable(Boolean freeTestCancellable) {
        isFreeTestCancellable = freeTestCancellable;
    }

    /**
     * Swaps the reference only; no notify call follows, so the caller must refresh the
     * RecyclerView.
     */
    public void setAdditionalTestsSelected(List<TestProfileDetail> additionalTestsSelected) {
        this.additionalTestsSelected = additionalTestsSelected;
    }

    public AdditionalTestsAdapter(List<TestProfileDetail> additionalTestsSelected, AdditionalTestInterface anInterface) {
        this.additionalTestsSelected = additionalTestsSelected;
        this.anInterface = anInterface;
    }

    @NonNull
    @Override
    public AdditionalTestsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.additional_test_list_item,viewGroup,
                false);
        return new AdditionalTestsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdditionalTestsViewHolder additionalTestsViewHolder, int i) {
        // Final so the cross listener captures the test bound in this call.
        final TestProfileDetail additionalTest = additionalTestsSelected.get(i);
        additionalTestsViewHolder.testName.setText(additionalTest.getName());
        // Price text is picked first and set once: "₹" plus the amount for chargeable tests,
        // "Free" otherwise.
        String price;
        if (additionalTest.isChargeable()){
            price = "₹".concat(String.valueOf(additionalTest.getAmount()));
        }else{
            price = "Free";
        }
        additionalTestsViewHolder.testPrice.setText(price);
        // The cross hides only when both hold: free test and flag false. Free with flag true stays
        // VISIBLE; chargeable stays VISIBLE whatever the flag. The else branch is needed because
        // holders are recycled: a row that hid the cross for a free test would otherwise keep it
        // hidden for a paid one.
        if(!additionalTest.isChargeable() && !isFreeTestCancellable){
            additionalTestsViewHolder.crossButton.setVisibility(View.INVISIBLE);
        }else{
            additionalTestsViewHolder.crossButton.setVisibility(View.VISIBLE);
        }
        // Set on every bind, even when the cross is hidden, so it always points at the test now in
        // this row.
        additionalTestsViewHolder.crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                anInterface.didAdditionalTestAddedOrRemoved(additionalTest, TestSelectedOrRemoved.REMOVED);
            }
        });
    }

    @Override
    public int getItemCount() {
        return additionalTestsSelected.size();
    }

    /**
     * Caches the name, price and cross views of one row so rebinding skips view lookups.
     */
    static class AdditionalTestsViewHolder extends RecyclerView.ViewHolder{
        private TextView testName;
        private TextView testPrice;
        private ImageView crossButton;

        AdditionalTestsViewHolder(View itemView) {
            super(itemView);
            testName = itemView.findViewById(R.id.additional_tests_name_tv);
            testPrice = itemView.findViewById(R.id.additional_tests_price);
            crossButton = itemView.findViewById(R.id.additional_tests_cross_button);
        }
    }
}
