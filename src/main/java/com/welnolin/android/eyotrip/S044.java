/*
 * Shows an about screen: tapping the logo opens the project website through an ACTION_VIEW intent,
 * and a label shows the installed package's versionName.
 */
package com.welnolin.android.eyotrip;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class S044 extends EyotripActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.s044);

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.trailapp.example";
                Uri u = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, u);
                startActivity(it);
            }
        });

        PackageManager manager = this.getPackageManager();

        TextView textVersion = (TextView) findViewById(R.id.textVersion);

        // Flag 0 asks for no extra package details, since only versionName is read. If the
        // package's own name is not found, the label is hidden instead of showing an empty
        // version.
        PackageInfo pinfo = null;
        try {
            pinfo = manager.getPackageInfo(this.getPackageName(), 0);
            textVersion.setText("版本：V " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            textVersion.setVisibility(View.GONE);
        }
    }
}
