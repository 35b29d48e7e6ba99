/*
 * Shows the booking confirmation screen for a health check-up. The ConfirmCheckupData JSON from
 * the intent is handed to CheckupConfirmViewModel, and the activity then renders what the view
 * model publishes through LiveData: patient and slot details, the tests list, charges, payment
 * visibility, loader state and errors. Checkout is passed to the view model with this activity as
 * context. The payment result comes back through onActivityResult, where a successful transaction
 * is turned into GATransactionDetails and passed to confirmBooking. When the view model publishes
 * a CheckUpEventResponse, the activity opens the status screen with it, sets RESULT_OK and
 * finishes.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.AdditionalTestsAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CollectionType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ConfirmCheckupData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.GATransactionDetails;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.TestSelectedOrRemoved;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.AdditionalTestInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel.CheckupConfirmViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CheckupConfirmActivity extends AppCompatActivity implements AdditionalTestInterface {
    TextView userNameTv, phoneNumTv, dateTv, venueTv, additionalTextChargeTv, totalChargeTv;
    ImageButton dateEditBtn, userDataEditButton;
    RecyclerView testsRv;
    Button checkoutButton;
    FloatingActionButtonWithProgressBar floatingActionButtonWithProgressBar;
    ConstraintLayout venueContainer, paymentContainer;
    CheckupConfirmViewModel viewModel;
    public static int REQUEST_CODE = 100;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slot_confirm_booking_activity_layout);
        // Views are looked up before the view model is wired, so the observers that write to them
        // find the fields already assigned.
        initialiseViews();
        initialiseViewModel();
        addClickListeners();
    }

    void initialiseViews() {
        userNameTv = findViewById(R.id.userdata_value_tv);
        phoneNumTv = findViewById(R.id.phone_value_tv);
        dateTv = findViewById(R.id.date_time_value_tv);
        venueContainer = findViewById(R.id.venue_container);
        venueTv = findViewById(R.id.venue_value_tv);
        dateEditBtn = findViewById(R.id.date_edit_btn);
        userDataEditButton = findViewById(R.id.userdata_edit_btn);
        testsRv = findViewById(R.id.tests_rv);
        // Nested scrolling is turned off on the list.
        testsRv.setNestedScrollingEnabled(false);
        testsRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        paymentContainer = findViewById(R.id.payment_container);
        additionalTextChargeTv = findViewById(R.id.additional_tests_price_tv);
        totalChargeTv = findViewById(R.id.total_payable_tv);
        checkoutButton = findViewById(R.id.checkout_btn);
        floatingActionButtonWithProgressBar = findViewById(R.id.data_loader_fabp);

        findViewById(R.id.back_iv).setOnClickListener(v -> {
            onBackPressed();
        });

        // Both edit buttons only perform a back press, the same as the back arrow. Nothing is
        // passed back to the previous screen.
        dateEditBtn.setOnClickListener(v -> onBackPressed());
        userDataEditButton.setOnClickListener(v -> onBackPressed());
    }

    void initialiseViewModel() {
        viewModel = ViewModelProviders.of(this).get(CheckupConfirmViewModel.class);
        // setChedkupData runs before any observer is attached. getRequestFromIntent can hand it
        // null when there is no intent.
        viewModel.setChedkupData(getRequestFromIntent());
        viewModel.getOrderRequestMutableLiveData().observe(this, conf -> {
            if (conf != null) {
                updateView(conf);
            }
        });

        viewModel.getShowPaymentLiveData().observe(this, showPaymentBtn -> {
            if (showPaymentBtn != null) {
                paymentContainer.setVisibility(showPaymentBtn ? View.VISIBLE : View.GONE);
            }
        });

        // The same additional-charge string is written to both the additional-tests field and the
        // total field, so the total shown always equals the additional charge.
        viewModel.getAdditionalChargeLiveData().observe(this, addiCharge -> {
            if (addiCharge != null) {
                additionalTextChargeTv.setText(addiCharge);
                totalChargeTv.setText(addiCharge);
            }
        });

        viewModel.getTestListLiveData().observe(this, testList -> {
            if (testList != null) {
                // The adapter is built once, with the first list instance it receives. Later
                // emissions only call notifyDataSetChanged, so the rows reflect changes made to
                // that same list object, not a different list posted afterwards.
                if (testsRv.getAdapter() == null) {
                    AdditionalTestsAdapter testsAdapter = new AdditionalTestsAdapter(testList, this);
                    // Passes false to setFreeTestCancellable. This activity is registered as the
                    // adapter's callback, which receives changes through
                    // didAdditionalTestAddedOrRemoved.
                    testsAdapter.setFreeTestCancellable(false);
                    testsRv.setAdapter(testsAdapter);
                } else {
                    testsRv.getAdapter().notifyDataSetChanged();
                }
            }
        });

        viewModel.getShowConfirmLoaderSheetLiveData().observe(this, showLoading -> {
            if (showLoading != null) {
                // showLoader is called only when loading starts. When loading ends, the loader is
                // hidden purely by setting its visibility to GONE.
                if (showLoading)
                    floatingActionButtonWithProgressBar.showLoader();
                // While loading, FLAG_NOT_TOUCHABLE makes the window ignore every touch, which
                // blocks a second checkout. The flag is cleared when loading ends.
                if (showLoading)
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                floatingActionButtonWithProgressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
                // The checkout button becomes INVISIBLE rather than GONE, so it keeps its place in
                // the layout while the loader shows.
                checkoutButton.setVisibility(showLoading ? View.INVISIBLE : View.VISIBLE);
            }

        });

        viewModel.getShowErrorMessageLiveData().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showPopUpErrorAlert(errorMessage);
            }
        });

        viewModel.getMoveToStatusScreenLiveData().observe(this, checkResponse -> {
            if (checkResponse != null) {
                moveToStatusScreen(checkResponse);
            }
        });
    }

    void addClickListeners() {
        checkoutButton.setOnClickListener((v) -> {
            viewModel.didPressCheckout(CheckupConfirmActivity.this);
        });
    }

    void updateView(OrderRequest orderRequest) {
        String name = orderRequest.getPatientRequest().getPatientName();
        int age = CommonUtil.getAge(orderRequest.getPatientRequest().getDob(), "yyyy-MM-dd");
        // Builds the patient line from the name, the upper-cased gender and the age computed from
        // a yyyy-MM-dd date of birth. For example, name "A", gender "m" and age 34 give "A (M
        // 34)".
        String nameAndAge = String.format("%s (%s %s)", name, orderRequest.getPatientRequest().getGender().toUpperCase(), age);
        userNameTv.setText(nameAndAge);
        phoneNumTv.setText(String.format("Ph: %s", orderRequest.getPatientRequest().getPhone()));
        venueTv.setText(orderRequest.getAddress().getPrintableAddress());
        // The slot time must match yyyy-MM-dd'T'HH:mm:ss. A slot at 14:30 is shown after the day
        // as "02:30 PM" in an English locale.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat1 = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat outputFormat2 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        try {
            Date date = inputFormat.parse(orderRequest.getSlotTime());
            String dateStr = outputFormat1.format(date);
            String timeStr = outputFormat2.format(date);
            // Lab collection shows only the day. Every other collection type shows the day
            // followed by "@" and the time.
            if (orderRequest.getCollectionType().equals(CollectionType.lab))
                dateTv.setText(String.format("%s", dateStr));
            else
                dateTv.setText(String.format("%s @ %s", dateStr, timeStr));
        } catch (ParseException e) {
            // If the slot time cannot be parsed, the date field keeps its previous text. Name,
            // phone and venue have already been set by then.
            e.printStackTrace();
        }
    }

    void showPopUpErrorAlert(String message) {
        CommonUtil.getErrorPopupDialog(this,
                null,
                message,
                "Dismiss",
                null
        )
                .show();
    }

    /**
     * Reads the JSON string extra CONFIRM_CHECKUP. The result is null when there is no intent;
     * otherwise it is whatever toObjectSafe yields for that string.
     */
    ConfirmCheckupData getRequestFromIntent() {
        Intent intent = getIntent();
        ConfirmCheckupData data = null;
        if (intent != null) {
            String dataString = intent.getStringExtra("CONFIRM_CHECKUP");
            data = JSONAdapter.toObjectSafe(dataString, ConfirmCheckupData.class);
        }
        return data;
    }

    void moveToStatusScreen(CheckUpEventResponse response) {
        Intent intent = new Intent(this, CheckupStatusActivity.class);
        // The response is sent as JSON under CHECKUP_DETAILS, the same extra key
        // CheckupReportActivity reads its response from.
        intent.putExtra("CHECKUP_DETAILS", JSONAdapter.toJSONSafe(response));
        startActivity(intent);
        // RESULT_OK is set before finish, so the screen that opened this one sees success once the
        // status screen has been started.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls the view model's disposeObservers on every destroy, including configuration
        // changes, even though the view model itself is kept across them.
        viewModel.disposeObservers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the payment flow's request code are handled. A non-OK result or a null
        // data intent is ignored without any message.
        if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK && data != null) {
                TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);
                if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
                    // A SUCCESSFUL transaction has its raw payment response JSON parsed into
                    // GATransactionDetails and confirmed through the view model. Any other status
                    // shows an error popup.
                    if (transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL)) {
                        GATransactionDetails transactionDetails = JSONAdapter.toObjectSafe(transactionResponse.getPayuResponse(), GATransactionDetails.class);
                        viewModel.confirmBooking(transactionDetails);
                    } else {
                        //Failure Transaction
                        GALogger.d("PayUmoney onActivityResult", "Transaction fail");
                        showPopUpErrorAlert("Transaction fail");
                    }

                } else {
                    // A missing transaction response or payment response is only logged, and the
                    // user sees nothing.
                    GALogger.d("PayUmoney onActivityResult", "Error");
                }
            }
        }
    }

    @Override
    public void didAdditionalTestAddedOrRemoved(TestProfileDetail testProfileDetail, TestSelectedOrRemoved selectedOrRemoved) {
        // Every callback is treated as a removal, whatever selectedOrRemoved says.
        viewModel.testRemoved(testProfileDetail);
    }
}
