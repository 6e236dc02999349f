/*
 * Abstract base that adds a slide-down menu drawer to BaseActivity screens. setUpNavigationDrawer
 * builds a pet-owner or vet drawer from the runtime type of its argument and takes the two layouts
 * that openMenu and closeMenu animate. It must therefore run before either of those methods.
 * onResume reloads the logged user from AppPrefManager on every resume and pushes it into
 * whichever drawer exists.
 */
package com.tellanor.droid.controller.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;

import java.util.ArrayList;

/**
 * Suppresses the lint warning for an activity class that has no manifest entry.
 */
@SuppressLint("Registered")
public abstract class NavigationDrawerActivity extends BaseActivity {

	/**
	 * Outer menu container; its visibility is toggled by openMenu and closeMenu.
	 */
	protected RelativeLayout rlMenuLayout;
	/**
	 * Panel that slides vertically inside rlMenuLayout.
	 */
	protected RelativeLayout llMenuHolder;
	protected ArrayList<Pet> mOwnerPetList;
	protected PetOwner mLoggedPetOwner;
	public Vet mLoggedVet;
	private PetMenuDrawer petMenuDrawer;
	private VetMenuDrawer vetMenuDrawer;


	/**
	 * An object that is neither a PetOwner nor a Vet builds no drawer and leaves both layouts
	 * null.
	 */
	protected void setUpNavigationDrawer(Object object, RelativeLayout menuLayout) {
		if (object instanceof PetOwner) {
			// Passes the mLoggedPetOwner field, not the object argument. Before the first onResume
			// that field is still null, and onResume later hands the user to the drawer.
			petMenuDrawer = new PetMenuDrawer(NavigationDrawerActivity.this, mLoggedPetOwner, menuLayout,
					new DrawerCallback() {
						@Override
						public void onDrawerClose() {
							closeMenu();
						}
					});
			rlMenuLayout = petMenuDrawer.rlMenuLayout;
			llMenuHolder = petMenuDrawer.llMenuHolder;
		} else if (object instanceof Vet) {
			// Both drawers route their close request to closeMenu through DrawerCallback.
			vetMenuDrawer = new VetMenuDrawer(NavigationDrawerActivity.this, menuLayout, new DrawerCallback() {
				@Override
				public void onDrawerClose() {
					closeMenu();
				}
			});
			rlMenuLayout = vetMenuDrawer.rlMenuLayout;
			llMenuHolder = vetMenuDrawer.llMenuHolder;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPrefManager appPrefManager = AppPrefManager.getInstance(this);
		UserType userType = appPrefManager.getLoggedUserType();
		// Only the drawer matching the stored user type is refreshed. If the drawer was not built
		// yet, just the field is updated.
		if (userType == UserType.petOwner) {
			mLoggedPetOwner = (PetOwner) AppPrefManager.getInstance(this).getLoggedUserInstance();
			if (petMenuDrawer != null) {
				petMenuDrawer.mLoggedPetOwner = mLoggedPetOwner;
				petMenuDrawer.managePetOwnerDetailView();
			}
		} else if (userType == UserType.vet) {
			mLoggedVet = (Vet) AppPrefManager.getInstance(this).getLoggedUserInstance();
			if (vetMenuDrawer != null) {
				vetMenuDrawer.mLoggedVet = mLoggedVet;
				vetMenuDrawer.manageVetDetailView();
			}
		}
	}

	public void openMenu() {
		// Shows the container first so the slide is visible while it runs.
		rlMenuLayout.setVisibility(View.VISIBLE);
		// translationY(0) returns the panel to its laid-out position over 300 ms.
		llMenuHolder.animate().translationY(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				llMenuHolder.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).setDuration(300).start();
	}

	public void closeMenu() {
		// Moves the panel up by its own height; for example, a 400 px panel goes to -400, just
		// above its position. Only when the slide ends is the container hidden, and the panel
		// itself stays visible.
		llMenuHolder.animate().translationY(-llMenuHolder.getHeight()).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				rlMenuLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).setDuration(300).start();
	}

	/**
	 * Callback a drawer uses to ask the host screen to close the menu.
	 */
	public interface DrawerCallback {
		void onDrawerClose();
	}
}
