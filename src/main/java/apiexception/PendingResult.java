package apiexception;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;

/**
 * @param <R> the {@link Result} type
 */
public abstract class PendingResult<R extends Result> {
	/**
	 * Callback that receives a {@link Status}.
	 */
	public interface StatusCallback {
		/**
		 * Status is marked non-null, so implementations need no null check.
		 */
		void onStatus(@RecentlyNonNull Status status);
	}

}
