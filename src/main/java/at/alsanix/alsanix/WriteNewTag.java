/*
 * While in front, this activity claims every NFC tag the adapter discovers. It writes one NDEF
 * message onto each tag and reports the outcome in a status text and a toast. Foreground dispatch
 * is switched on in onResume and off in onPause, so tags reach onNewIntent only while the screen
 * is visible. writeTag writes to an NDEF tag, or formats an unformatted one with the message. Any
 * other tag, or any I/O or format error, counts as a failure.
 */
package at.alsanix.alsanix;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Asks the user to hold a tag to the phone. While this activity is in front it receives every
 * discovered tag and writes a MIME record of type TagUpdate.MIME_TEXT_PLAIN onto it, so that later
 * scans of the tag open TagUpdate.
 */
public class WriteNewTag extends AppCompatActivity {

    private NfcAdapter mNfcAdapter;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_new_tag);
        getSupportActionBar().setTitle(R.string.title_activity_write_new_tag);

        tvStatus = (TextView) findViewById(R.id.write_tag_status);
        // This is null on a device without NFC. Then dispatch is never enabled, no tag arrives,
        // and the screen only shows its prompt.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // Discovered tags come to this activity through onNewIntent while it is in front
            Intent intent = new Intent(this, WriteNewTag.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The NFC service adds the tag extras to this intent when it fires, so the
            // PendingIntent has to be mutable. SINGLE_TOP delivers it to this instance through
            // onNewIntent instead of starting a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_MUTABLE);
            // With null filters and tech lists, every discovered tag is sent here, whatever it
            // holds.
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            // Dispatch must be switched off before super.onPause returns, which is why this comes
            // first.
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without a tag extra, such as one not coming from NFC, is ignored.
        android.nfc.Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            // One string resource feeds both the status text and the toast. For example, a
            // read-only tag gives write_tag_failed in both.
            int result = writeTag(tag) ? R.string.write_tag_success : R.string.write_tag_failed;
            tvStatus.setText(result);
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean writeTag(android.nfc.Tag tag) {
        // The payload is the app's name. What matters for later scans is the MIME type, which
        // decides which activity opens the tag.
        NdefMessage message = new NdefMessage(NdefRecord.createMime(TagUpdate.MIME_TEXT_PLAIN,
                getString(R.string.app_name).getBytes()));
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    // Returning from inside the try still runs the finally, so a read-only tag is
                    // closed before false is returned.
                    if (!ndef.isWritable()) return false;
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
                // Reached only after a write without an exception. A failed write throws and skips
                // this line.
                return true;
            }
            // A tag not yet formatted gets the message while it is formatted
            NdefFormatable formatable = NdefFormatable.get(tag);
            if (formatable != null) {
                formatable.connect();
                try {
                    formatable.format(message);
                } finally {
                    formatable.close();
                }
                return true;
            }
        } catch (IOException | FormatException e) {
            Log.d("AlsaNix", e.toString());
        }
        // Reached when the tag supports neither Ndef nor NdefFormatable, or after a caught I/O or
        // format error.
        return false;
    }
}
