package base.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;

import base.BaseActivityAdMob;

import com.ixrivik.shared.R;
import com.ixrivik.util.FavoriteManagement;

/**
 * Base for home screens with a navigation drawer. setDrawer_layout must be called before
 * configureToolbar, and setSignInClass before showDialog.
 */
public class BaseIxrivikHome extends BaseActivityAdMob {

	protected DrawerLayout drawerLayout;
	protected FavoriteManagement fManagemet;
	private Class<?> signInClass;
	private int drawer_layout;
	
	public void setSignInClass(Class<?> signInClass) {
		this.signInClass = signInClass;
	}


	public void setDrawer_layout(int drawer_layout) {
		this.drawer_layout = drawer_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fManagemet = new FavoriteManagement(this, getResources());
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
		fManagemet.addToFavorite(idBus);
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
