/*
 * Shown by TorsaLio.show until the user accepts the privacy policy and terms. Accept stores the
 * agreement and opens the offerwall; Decline only closes this screen.
 */
package io.torsalio.sdk.playtime.internal.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        OfferwallResponse offerwall = TorsaLio.getOfferwallData();
        // Without offerwall data the two link views keep whatever text the layout gives them and
        // are not clickable.
        if (offerwall != null) {
            showLink(findViewById(R.id.policyLink), "Privacy policy", offerwall.policyLink);
            showLink(findViewById(R.id.termsLink), "Terms of use", offerwall.termsLink);
        }

        findViewById(R.id.btnAccept).setOnClickListener(v -> {
            // The acceptance is saved before the offerwall opens, so later calls to TorsaLio.show
            // go straight to WebViewActivity.
            new PreferenceManager(this).setAgreementAccepted();
            startActivity(new Intent(this, WebViewActivity.class));
            // Closing here keeps Back on the offerwall from returning to this screen.
            finish();
        });
        findViewById(R.id.btnDecline).setOnClickListener(v -> finish());
    }

    /**
     * Shows the label and URL together, for example "Terms of use: <link>", and opens the URL in
     * whatever app handles ACTION_VIEW.
     */
    private void showLink(TextView view, String label, String link) {
        view.setText(label + ": " + link);
        view.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
    }
}
