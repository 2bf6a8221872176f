package com.pritemex.transmileniositp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrivik.objects.PreferenceIxrivikManager;
import com.ixrivik.util.SignInManager;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The signed-in user's profile: name, email and picture. Sign-out goes through SignInActivity
 * with LOGGED=1; once the user is signed out, this screen closes.
 */
public class Profile extends AppCompatActivity {
    private static final int RC_LOGOUT = 1;

    private SignInManager signInManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        signInManager = new SignInManager(this);

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Profile.this, SignInActivity.class);
                intent.putExtra("LOGGED", 1);
                startActivityForResult(intent, RC_LOGOUT);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read each time, so a picture downloaded after sign-in shows when it is stored.
        signInManager.connectToDefault((TextView) findViewById(R.id.txtUsername), (TextView) findViewById(R.id.txtEmail),
                (CircleImageView) findViewById(R.id.imgUser), R.drawable.img_user_default);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_LOGOUT && !new PreferenceIxrivikManager(this).isAuthenticated())
            finish();
    }
}
