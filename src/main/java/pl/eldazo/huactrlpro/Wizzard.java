/*
 * Shows the wizard layout in the app's chosen theme, asks for network and location permissions as
 * soon as it is created, and closes when its start button is pressed.
 */
package pl.eldazo.huactrlpro;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class Wizzard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp app = ((MyApp) this.getApplication());
        // This runs before setContentView, so the inflated views pick up the theme.
        setTheme(app.themeRes);
        setContentView(R.layout.activity_wizzard);

        // 101 is the request code that identifies this request in the permission result. INTERNET
        // and ACCESS_NETWORK_STATE are normal permissions granted at install, so the dialog
        // concerns only the two location permissions.
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                101
        );

        ImageButton btnStart = findViewById(R.id.btnStart);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this activity; no result is passed back to whoever started it.
                finish();
            }
        });



    }







}
