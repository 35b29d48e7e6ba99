/*
 * Makes sure the Firebase client is signed in as the app's current user. doAuth checks the
 * existing Firebase session first; on a mismatch it signs out, requests a custom token from the
 * app's API, and signs in with it, folding each outcome into an AUTH_RESULT. The token request and
 * sign-in are lazy Singles that run only when the caller subscribes.
 */
package in.mpower.getactive.mapp.android.feed.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

public class FirebaseAuthService {
	public enum AUTH_RESULT {
		NOT_AUTHENTICATED,
		SUCCESS,
		TOKEN_INET_ERROR,
		TOKEN_ERROR
	}

	/**
	 * A matching session returns SUCCESS with no network call. Otherwise the sign-out runs at
	 * once, before any subscription, so the stale user is dropped even if the Single is never
	 * subscribed.
	 */
	public static Single<AUTH_RESULT> doAuth(String userId){
		boolean alreadyLoggedIn = checkLoggedIn(userId);
		if (alreadyLoggedIn){
			return Single.just(AUTH_RESULT.SUCCESS);
		}

		logOut();
		//get Authtoken
		return fetchFirebaseAuthToken().flatMap(new Function<BaseAPIResponse<String>, SingleSource<AUTH_RESULT>>() {
			@Override
			public SingleSource<AUTH_RESULT> apply(BaseAPIResponse<String> resp) throws Exception {
				if (resp.isSuccess()){
					return doAuthInternal(resp.getData());
				}
				AUTH_RESULT authResult = AUTH_RESULT.TOKEN_ERROR;
				// A failed token request becomes TOKEN_INET_ERROR only when its access error is a
				// network error; every other failure is TOKEN_ERROR.
				if (resp.isAccessError() && resp.getAccessError().isNetworkError()){
					authResult = AUTH_RESULT.TOKEN_INET_ERROR;
				}
				return Single.just(authResult);
			}
		});
	}

	public static void logOut(){
		//Make sure we log out!
		if (FirebaseAuth.getInstance().getCurrentUser()!=null){
			FirebaseAuth.getInstance().signOut();
		}
	}


	/**
	 * A null userId accepts any signed-in Firebase user; otherwise the Firebase uid must equal
	 * userId exactly.
	 */
	public static boolean checkLoggedIn(final String userId){
		final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
 		boolean alreadyLoggedIn = currentUser!=null;
		if (alreadyLoggedIn && userId!=null){
			String authUserId = currentUser.getUid();
			if (!authUserId.equals(userId)){
				//lets logout and re signin!
				alreadyLoggedIn = false;
			}
		}
		return alreadyLoggedIn;
	}

	/**
	 * Unwraps the token response into a plain string response, or rebuilds the error response from
	 * the failed one so that doAuth can still inspect it.
	 */
	private static Single<BaseAPIResponse<String>> fetchFirebaseAuthToken(){
		return DDMRx.<FirebaseTokenResp>doUserModeGet("https://api.example/api/0.1/user/auth/genfirebasetoken", FirebaseTokenResp.class)
				.map(new Function<BaseAPIResponse<FirebaseTokenResp>, BaseAPIResponse<String>>() {
					@Override
					public BaseAPIResponse<String> apply(BaseAPIResponse<FirebaseTokenResp> resp) throws Exception {
						if (resp.isSuccess()){
							return new BaseAPIResponse<String>(resp.getData().getFirebasetoken());
						}
						return BaseAPIResponse.<String>fromErrorResponse(resp);
					}
				});
	}

	/**
	 * Wraps the callback-based custom-token sign-in in a Single that reports failure as a
	 * TOKEN_ERROR value rather than as an error.
	 */
	private static Single<AUTH_RESULT> doAuthInternal(final String token){
		return Single.create(new SingleOnSubscribe<AUTH_RESULT>() {
			@Override
			public void subscribe(final SingleEmitter<AUTH_RESULT> emitter) throws Exception {
				FirebaseAuth.getInstance().signInWithCustomToken(token)
						.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
							@Override
							public void onComplete(Task<AuthResult> task) {
								// completion also fires on failure, so report the real outcome
								emitter.onSuccess(task.isSuccessful() ? AUTH_RESULT.SUCCESS : AUTH_RESULT.TOKEN_ERROR);
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								emitter.onSuccess(AUTH_RESULT.TOKEN_ERROR);
							}
						});
			}
		});
	}

	/**
	 * Response body type handed to DDMRx; only its token field is read.
	 */
	private static class FirebaseTokenResp{
		private String firebasetoken;

		public String getFirebasetoken() {
			return firebasetoken;
		}
	}
}
