package base.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import base.BaseActivityAdMob;

import com.ixrivik.shared.R;
import com.ixrivik.util.FavoriteManagement;
import com.ixrivik.util.SignInManager;

import de.hdodenhof.circleimageview.CircleImageView;
import net.SessionManager;

/**
 * Base for home screens with a navigation drawer. setDrawer_layout must be called before
 * configureToolbar, and setSignInClass before showDialog. The subclass sets its layout (with the
 * NavigationView nav_view) before super.onCreate and answers onNavigationItemSelected; the first
 * section shown is the nav_home item.
 */
public class BaseIxrivikHome extends BaseActivityAdMob implements NavigationView.OnNavigationItemSelectedListener {

	protected DrawerLayout drawerLayout;
	protected FavoriteManagement fManagement;
	private Class<?> signInClass;
	private int drawer_layout;
	protected SessionManager session;
	/** True while the home section is shown; Back from another section returns to it. */
	protected boolean isHomeSection = true;
	private Class<?> profileClass;
	private Class<?> aboutClass;
	private Class<?> cardReaderClass;
	private int versionCode;
	private String versionName;
	private NavigationView navigationView;
	/** The drawer item last tapped; reselected after a sign-in it led to (request 3211). */
	private MenuItem lastItem;
	
	public void setSignInClass(Class<?> signInClass) {
		this.signInClass = signInClass;
	}

	public void setProfileActivity(Class<?> profileClass) {
		this.profileClass = profileClass;
	}

	public void setAboutActivity(Class<?> aboutClass) {
		this.aboutClass = aboutClass;
	}

	public void setCardReaderActivity(Class<?> cardReaderClass) {
		this.cardReaderClass = cardReaderClass;
	}

	public void setVersion(int versionCode, String versionName) {
		this.versionCode = versionCode;
		this.versionName = versionName;
	}


	public void setDrawer_layout(int drawer_layout) {
		this.drawer_layout = drawer_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fManagement = new FavoriteManagement(this, getResources());
		session = new SessionManager(this);

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				lastItem = item;
				// The view marks the item only when the section chose it (selectMenuItem); one that
				// led to sign-in stays unmarked, so the section shown keeps its mark.
				return BaseIxrivikHome.this.onNavigationItemSelected(item) && item.isChecked();
			}
		});
		// Tapping the user in the drawer header opens the profile, or sign-in when signed out.
		navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (session.isSignedIn())
					startActivity(new Intent(BaseIxrivikHome.this, profileClass));
				else
					showDialog();
			}
		});
		if (savedInstanceState == null)
			onNavigationItemSelected(getMenu().findItem(R.id.nav_home));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header shows the signed-in user, read again after sign-in, sign-out or a profile change.
		View header = navigationView.getHeaderView(0);
		new SignInManager(this).connectToDefault((TextView) header.findViewById(R.id.txtUsername),
				(TextView) header.findViewById(R.id.txtEmail), (CircleImageView) header.findViewById(R.id.imgUser),
				R.drawable.img_user_default);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		return false;
	}

	/** Marks the drawer item of the section shown. */
	public void selectMenuItem(MenuItem item) {
		item.setChecked(true);
	}

	public Menu getMenu() {
		return navigationView.getMenu();
	}

	public boolean isNfc() {
		return NfcAdapter.getDefaultAdapter(this) != null;
	}

	public void showAbout() {
		startActivity(new Intent(this, aboutClass));
	}

	/**
	 * Whether this is the first launch of this version: the splash sets "firstLaunch" when the
	 * version code it stores changes. defaultValue is returned when no splash has set it.
	 */
	public boolean checkFirstLaunch(boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstLaunch", defaultValue);
	}

	public void setFirstLaunch(boolean firstLaunch) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firstLaunch", firstLaunch).apply();
	}

	public void setShowIntro(boolean showIntro) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("showIntro", showIntro).apply();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3211) {
			// A drawer item that led to sign-in (checkable, not selected) is opened once signed in.
			if (resultCode == RESULT_OK && lastItem != null && lastItem.isCheckable() && !lastItem.isChecked())
				onNavigationItemSelected(lastItem);
			lastItem = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (!isHomeSection)
			onNavigationItemSelected(getMenu().findItem(R.id.nav_home));
		else
			super.onBackPressed();
	}

	public void configureToolbar(Toolbar toolbar) {

		setSupportActionBar(toolbar);

		// drawer_layout is the view id given to setDrawer_layout. It stays 0 until that call.
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(drawer_layout);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer);

		drawerLayout.setDrawerListener(drawerToggle);
		// This makes the toolbar icon match the drawer's current open or closed state.
		drawerToggle.syncState();
	}

	/**
	 * Add bus to favorites
	 * */
	public void addToFavorite(int idBus) {
		fManagement.addToFavorite(idBus);
	}

	/**
	 * Open the sign-in screen
	 * */
	public void showDialog() {
		Intent intent = new Intent(BaseIxrivikHome.this, signInClass);
		// This uses the same sign-in request code, 3211, as BaseActivityFragment.
		startActivityForResult(intent, 3211);
	}

	/**
	 * Request code for the accounts permission prompt. Only the first grant result is examined.
	 */
	private static final int RC_GET_ACCOUNTS = 0x9f;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case RC_GET_ACCOUNTS:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
			break;
		}
	}
}
