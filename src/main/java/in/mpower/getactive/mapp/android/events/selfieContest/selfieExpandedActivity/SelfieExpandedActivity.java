/*
 * Shows one selfie full screen, with its date, like count and like button, and lets its creator
 * delete it. The post arrives as JSON in the launching intent. A SelfieExpandedViewModel gets the
 * same post object and publishes the date string, image URL and like count through LiveData, which
 * the activity observes. Likes and deletes go through the view model. Every finish sends the
 * possibly changed post back to the caller as JSON.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieUtils;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Acts as the delete sheet's listener, so sheet taps come back to onSelfieDeleteSheetListener.
 */
public class SelfieExpandedActivity extends AppCompatActivity implements SelfieDeleteSheetListener {
    public static int ACTIVITY_REQUEST_CODE = 123;
    ImageView selfieExpandedImageView;
    SelfiePost selfiePost;
    private TextView createdAtTextView;
    private ImageView selfieClockIcon;
    private ImageView selfieLikeButton;
    private TextView selfieLikeCountTV;
    private SelfieExpandedViewModel selfieExpandedViewModel;
    private SelfieDeleteBottomSheet selfieDeleteBottomSheet;
    private ProgressDialog progress;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_expanded);
        selfieExpandedImageView = findViewById(R.id.selfie_expanded_image_view);
        createdAtTextView = findViewById(R.id.selfie_creation_date);
        selfieLikeButton = findViewById(R.id.selfie_like_button);
        selfieClockIcon = findViewById(R.id.selfie_clock_icon);
        selfieLikeCountTV = findViewById(R.id.selfie_likes_count_tv);

        Intent intent = getIntent();
        String postObjectJson = null;
        // Without the post JSON the screen has nothing to show, so it closes at once.
        if (intent != null) {
            postObjectJson = intent.getStringExtra("selfieObject");
            name = intent.getStringExtra("name");
        }

        if (intent==null || postObjectJson==null) {
            finish();
            return;
        }

        if (name!=null) {
            ((TextView)findViewById(R.id.selfie_name_tv)).setText(name);
        }
        // initViewModel must run before the handle methods, because the like button's click
        // handler calls into the view model.
        selfiePost = new Gson().fromJson(postObjectJson, SelfiePost.class);
        initViewModel();
        String postThumbnail = selfiePost.getData().getThumbnail();
        // The Base64 thumbnail fills the view right away; the full image loaded from the URL
        // replaces it once it arrives.
        if (postThumbnail != null) {
            byte[] thumbnailByteArray = Base64.decode(postThumbnail, Base64.NO_WRAP);
            Bitmap bitmapThumbnail;
            bitmapThumbnail = BitmapFactory.decodeByteArray(thumbnailByteArray, 0, thumbnailByteArray.length);
            selfieExpandedImageView.setImageBitmap(bitmapThumbnail);
        }

        handleBackButton();
        handleDeleteSelfieMenu();
        handleLikeButton();

        // The observers are already registered in initViewModel, so these three posts reach the
        // views on the main thread.
        selfieExpandedViewModel.postDateStringOnLiveData();
        selfieExpandedViewModel.postImageUrlLiveData();
        selfieExpandedViewModel.postSelfieLikeCount();
    }

    private void handleLikeButton() {
        handleLikeButtonImage();
        SelfieExpandedActivity activity = this;
        // Each tap toggles the like: an existing reaction from this user is removed, otherwise one
        // is added.
        selfieLikeButton.setOnClickListener(view -> {
            if (activity.isSelfieLikeByUser())
                activity.selfieExpandedViewModel.addUnlikeToSelfie();
            else
                activity.selfieExpandedViewModel.addLikeToSelfie();
        });
    }

    /**
     * Called again on every like count change, so the icon follows the current reaction map.
     */
    private void handleLikeButtonImage() {
        if (isSelfieLikeByUser())
            selfieLikeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.like_icon_filled));
        else
            selfieLikeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.like_icon_gray));
    }

    private void showLoadingDialog() {
        // Not cancelable, so the user cannot dismiss it while the delete is in flight; only
        // hideLoadingDialog closes it.
        progress = new ProgressDialog(this);
        progress.setMessage("Deleting Selfie...");
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
    }

    final void hideLoadingDialog() {
        if (progress != null)
            progress.dismiss();
    }

    /**
     * A post counts as liked when its reaction map has an entry under the current user's masked id
     * with a non-null value; a missing social block or map means not liked.
     */
    private boolean isSelfieLikeByUser() {
        boolean isLiked = false;
        if (selfiePost.getSocial() != null && selfiePost.getSocial().getUserReactionMap() != null) {
            if (selfiePost.getSocial().getUserReactionMap().keySet().contains(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()))
                    && selfiePost.getSocial().getUserReactionMap().get(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()))!=null) {
                isLiked = true;
            }
        }
        return isLiked;
    }

    private void handleDeleteSelfieMenu() {
        // The menu stays hidden unless the post's creator equals the masked current user, so only
        // the author can reach delete.
        if (selfiePost.getHeader().getCreatedBy().equals(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()))) {
            ImageView deleteImageView = findViewById(R.id.delete_selfie_menu);
            deleteImageView.setVisibility(View.VISIBLE);
            // The sheet is created once and reused; this activity becomes its listener.
            selfieDeleteBottomSheet = SelfieDeleteBottomSheet.getInstance(this);
            deleteImageView.setOnClickListener(v -> {
                selfieDeleteBottomSheet.show(getSupportFragmentManager(), "Selfie Delete Sheet");
            });
        }
    }

    private void initViewModel() {
        selfieExpandedViewModel = ViewModelProviders.of(this).get(SelfieExpandedViewModel.class);
        // The view model holds this same SelfiePost object, so its in-place edits to likes or the
        // deleted flag show up here too.
        selfieExpandedViewModel.setSelfiePost(selfiePost);
        SelfieExpandedActivity activity = this;

        selfieExpandedViewModel.getTimestampStringLiveData().observe(this, s -> {
            if (s != null) {
                activity.createdAtTextView.setText(s);
                activity.selfieClockIcon.setImageResource(R.drawable.ic_clock_2);
            }
        });

        selfieExpandedViewModel.getImageUrlLiveData().observe(this, s -> {
            if (s != null) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();

                ImageLoader.getInstance().loadImage(s, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        selfieExpandedImageView.setImageBitmap(loadedImage);
                    }
                });
            }
        });

        // The count comes as a string; a value of "0" shows as empty text, while "3" shows as "3".
        selfieExpandedViewModel.getLikeCountLiveData().observe(this, likeCount -> {
            if (likeCount != null) {
                if (Integer.valueOf(likeCount) == 0)
                    selfieLikeCountTV.setText("");
                else
                    selfieLikeCountTV.setText(likeCount);
            }
            activity.handleLikeButtonImage();
        });

        // Keeps the field pointing at the view model's latest post, which finish serializes for
        // the caller.
        selfieExpandedViewModel.getSelfiePostLiveData().observe(this, selfiePost -> activity.selfiePost = selfiePost);
    }


    private void handleBackButton() {
        SelfieExpandedActivity activity = this;
        ((ImageView) findViewById(R.id.selfie_expanded_back_iv)).setOnClickListener(view -> activity.onBackPressed());
    }

    @Override
    public void onSelfieDeleteSheetListener(SelfieDeleteOption selfieDeleteOption) {
        // DELETE asks for confirmation first; the bottom sheet stays open behind the alert until
        // success finishes the activity or an error dismisses it.
        if (selfieDeleteOption == SelfieDeleteOption.DELETE_OPTION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            SelfieExpandedActivity activity = this;
            builder.setPositiveButton(R.string.yes, (di, i) -> {
                activity.showLoadingDialog();
                // Offline devices skip the request and go straight to the error path.
                if (AndroidUtils.isOnline(activity)) {
                    // The delete runs on an io thread, with results handled on the main thread;
                    // after 6000 ms without a result the Single fails with a timeout and onError
                    // runs.
                    selfieExpandedViewModel.deleteSelfie()
                            .timeout(6000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new SingleObserver<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                }

                                @Override
                                public void onSuccess(Boolean deleteStatus) {
                                    // The delete Single reports a database error as false, not as
                                    // an error, so both false and onError end in
                                    // selfieDeleteError.
                                    if (deleteStatus) {
                                        activity.hideLoadingDialog();
                                        Toast.makeText(activity, "Selfie deleted Successfully", Toast.LENGTH_SHORT).show();
                                        // The deleted flag travels back to the caller in the JSON
                                        // that finish puts on the result intent.
                                        activity.selfiePost.getHeader().setDeleted(true);
                                        activity.finish();
                                    } else
                                        selfieDeleteError();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    selfieDeleteError();
                                }
                            });
                } else {
                    selfieDeleteError();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                }
            });
            builder.setMessage("Do you want to delete this selfie?");
            builder.create().show();
        } else if (selfieDeleteOption == SelfieDeleteOption.CANCEL) {
            selfieDeleteBottomSheet.dismiss();
        }
    }

    /**
     * Shows the same no-connection toast for each failure: offline, timeout or a failed write.
     */
    final void selfieDeleteError() {
        hideLoadingDialog();
        Toast.makeText(this,
                "No Internet Connection. Please make sure you have an active internet connection",
                Toast.LENGTH_SHORT).show();
        selfieDeleteBottomSheet.dismiss();
    }

    /**
     * The post is returned with RESULT_CANCELED, whether or not anything changed, so the caller
     * gets its current like and deleted state.
     */
    private void prepareForFinish() {
        String serializedObject = new Gson().toJson(selfiePost, SelfiePost.class);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selfieObject", serializedObject);
        setResult(Activity.RESULT_CANCELED, returnIntent);
    }

    /**
     * Overridden so every way of leaving, including back and a successful delete, attaches the
     * serialized post first.
     */
    @Override
    public void finish() {
        prepareForFinish();
        super.finish();
    }
}
