/*
 * Bottom sheet shown while an offer's tracking link is resolved off the main thread. The final
 * market:// or web URL is opened with ACTION_VIEW; a link that resolves to nothing shows a message.
 * Either way the sheet then closes.
 */
package io.torsalio.sdk.playtime.internal.Bottomsheet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.utils.AsyncTaskHandler;
import io.torsalio.sdk.playtime.internal.utils.TrackingLinkParser;

public class RedirectingOverlayFragment extends BottomSheetDialogFragment {

    private final String link;
    private final String title;

    /** An offer of the wall: the offer URL with the offer's type. */
    public RedirectingOverlayFragment(Config config, String offerUrl, String type, String title) {
        // appendQueryParameter encodes the value and joins it with "&" or "?" as needed, e.g.
        // ".../offers/click?token=t" with type "1" becomes ".../offers/click?token=t&type=1".
        this.link = Uri.parse(offerUrl).buildUpon().appendQueryParameter("type", type).build().toString();
        this.title = title;
    }

    /** A playtime offer, named by the notification and button that led to it. */
    public RedirectingOverlayFragment(Config config, String offerUrl, String notificationId, String buttonRedirectId, int type) {
        // Parameters are appended in this order after any the offer URL already carries, e.g.
        // "?token=t&notification_id=1&button_redirect_id=play&type=2".
        this.link = Uri.parse(offerUrl).buildUpon()
                .appendQueryParameter("notification_id", notificationId)
                .appendQueryParameter("button_redirect_id", buttonRedirectId)
                .appendQueryParameter("type", String.valueOf(type))
                .build().toString();
        // With no title, onCreateView falls back to the generic "Redirecting..." text.
        this.title = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView text = (TextView) inflater.inflate(R.layout.fragment_redirecting_overlay, container, false);
        // A null or empty title gives "Redirecting..."; a title such as "Farm" gives "Redirecting
        // to Farm...".
        text.setText(title == null || title.isEmpty() ? "Redirecting..." : "Redirecting to " + title + "...");
        return text;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task's callbacks may arrive on a background thread, and starting activities or
        // showing toasts must happen on the main thread, so both outcomes are posted here.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTaskHandler<String> taskHandler = new AsyncTaskHandler<>();
        taskHandler.execute(new AsyncTaskHandler.TaskCallback<String>() {
            @Override
            public void onResult(String url) {
                mainHandler.post(() -> open(url));
            }

            @Override
            public void onError() {
                // A failed resolution is passed on as an empty URL, so open() shows the same toast
                // as for a link that resolved to nothing.
                mainHandler.post(() -> open(""));
            }

            @Override
            public void onCancelled() {
            }
        }, () -> TrackingLinkParser.resolveRedirectUrl(link));
        taskHandler.executor.shutdown();
    }

    private void open(String url) {
        // The sheet may already be dismissed or detached when the resolved link arrives;
        // startActivity and requireContext would throw then, so the result is dropped.
        if (!isAdded()) return;
        try {
            // An empty result is turned into an exception so it shares the toast path with
            // ActivityNotFoundException when no app can open the URL.
            if (url == null || url.isEmpty()) throw new IllegalArgumentException("No offer link");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Unable to open this offer. Please try again later.", Toast.LENGTH_SHORT).show();
        }
        // The state-loss variant lets the sheet close even if the host activity has already saved
        // its state.
        dismissAllowingStateLoss();
    }
}
