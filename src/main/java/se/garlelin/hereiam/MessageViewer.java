/*
 * Shows a generated message text, read from the "message" extra that addViewMessageAction
 * supplies, in a single TextView titled as a generated message. Web addresses in it become
 * tappable links. A missing intent or message extra shows a read-failure string instead.
 */
package se.garlelin.hereiam;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

public class MessageViewer extends SherlockActivity {

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        
        AppInitializer.initialize(this.getBaseContext());
    	
    	this.setTitle(getString(R.string.generated_message));
        
        this.setContentView(R.layout.message_view);
        
        TextView tv = (TextView)findViewById(R.id.tvMessage);
        
        if (intent == null) {
        	tv.setText(getString(R.string.failed_to_read_message));
        } else {
            String message = intent.getStringExtra("message");

            if (message == null) {
            	tv.setText(getString(R.string.failed_to_read_message));
            } else {
            	tv.setText(message);
            	// Linkify scans the text already set, so it must run after setText.
            	Linkify.addLinks(tv, Linkify.WEB_URLS);
            }
        }
    }
}
