/*
 * Shows a bottom sheet with the user's picture and name and a four-column grid of menu entries.
 * onCreateView inflates the layout and wires the views first, then gets the view model, observes
 * its three LiveData streams and calls loadData(). The observers fill in the name, load the
 * picture and set up the grid adapter. A tap on the profile header opens the profile screen.
 * Cancelling the sheet notifies a PopupStateListener.
 */
package in.mpower.getactive.mapp.android.common.more;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.profile.NewProfileActivity;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;

public class MoreBottomSheet extends BottomSheetDialogFragment {

    CircleImageView userImageView;
    ConstraintLayout profileContainer;
    RecyclerView moreRv;
    TextView userNameTv;

    MoreScreenViewModel viewModel;
    Context context;
    /**
     * Set only by getInstance and not kept in fragment arguments, so it is null after the system
     * recreates the fragment; onCancel covers that case.
     */
    PopupStateListener stateListener;

    public static MoreBottomSheet getInstance(Context cntx, PopupStateListener listener) {
        MoreBottomSheet moreBottomSheet = new MoreBottomSheet();
        moreBottomSheet.context = cntx;
        moreBottomSheet.stateListener = listener;
        return moreBottomSheet;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style must be set here, before the dialog is created, or the custom theme
        // does not apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottomsheet_more_screen, container, false);
        view.setBackgroundColor(getResources().getColor(R.color.transparent));

        // Views are wired before the view model is set up, because the observers write to
        // userNameTv, userImageView and moreRv.
        initialiseView(view);

        initialiseViewModel();

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Falls back to the host activity when no listener was passed in or the field was lost on
        // recreation; with neither, cancelling does nothing more.
        if (stateListener == null && getActivity() instanceof PopupStateListener) {
            stateListener = (PopupStateListener) getActivity();
        }
        if (stateListener != null) {
            stateListener.onCancel();
        }
    }

    void initialiseView(View view) {
        userNameTv = view.findViewById(R.id.username_tv);

        userImageView = view.findViewById(R.id.profile_image_view);

        profileContainer = view.findViewById(R.id.profile_container);
        profileContainer.setOnClickListener(v -> moveToProfileScreen());

        moreRv = view.findViewById(R.id.more_rv);
        // Four columns, so the seven standard entries fill one row of 4 and one of 3, and the
        // optional Program entry makes it two full rows.
        moreRv.setLayoutManager(new GridLayoutManager(getContext(), 4));
        moreRv.setItemAnimator(new DefaultItemAnimator());
        moreRv.setHasFixedSize(true);
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_black);
        // A vertical DividerItemDecoration draws the divider below each child view, so in this
        // grid every cell gets a line.
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(dividerDrawable);
        moreRv.addItemDecoration(decoration);
    }

    void moveToProfileScreen() {
        Intent intent = new Intent(getContext(), NewProfileActivity.class);
        startActivity(intent);
    }

    void initialiseViewModel() {
        // Scoped to this fragment, so the same model and its LiveData values are returned across
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(MoreScreenViewModel.class);

        viewModel.getImageUrlLiveData().observe(this, imageUrl -> {
            if (imageUrl != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();

                ImageLoader imageLoader = ImageLoader.getInstance();
                // The bitmap is set only once loading completes, so a failed load leaves whatever
                // image the layout already shows.
                imageLoader.loadImage(CommonUtil.getValidImageUrl(imageUrl), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        userImageView.setImageBitmap(loadedImage);
                    }
                });
            }
        });

        viewModel.getNameLiveData().observe(this, name -> {
            if (name != null)
                userNameTv.setText(name);
        });

        viewModel.getMoreItemListLiveData().observe(this, data -> {
            // Null or empty lists are ignored. The adapter keeps the list from the first delivery,
            // and later deliveries only ask it to redraw that list.
            if (Assert.isNonEmpty(data)) {
                if (moreRv.getAdapter() == null) {
                    moreRv.setAdapter(new MoreScreenAdapter(getContext(), data));
                } else {
                    moreRv.getAdapter().notifyDataSetChanged();
                }
            }
        });

        // Values are posted, not set, so the observers above run on a later main-thread pass.
        viewModel.loadData();
    }

    public class ItemDecorationAlbumColumns extends DividerItemDecoration {
        private int mSizeGridSpacingPx;
        private int mGridSize;

        private boolean mNeedLeftSpacing = false;

        public void setMSizeGridSpacingPx(int mSizeGridSpacingPx) {
            this.mSizeGridSpacingPx = mSizeGridSpacingPx;
        }

        public void setMGridSize(int mGridSize) {
            this.mGridSize = mGridSize;
        }

        public ItemDecorationAlbumColumns(Context context, int orientation, int gridSize, int gridSpacingPx) {
            super(context, orientation);
        }

        /**
         * The body is empty, so outRect stays as the RecyclerView passed it and no extra space is
         * added around items.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        }
    }

}
