/*
 * Callback for an item click, passing the Pet and PetOwner of that item.
 */
package com.tellanor.droid.model.interfaces;

import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;

public interface OnItemClickCallbackListener {

     void onItemClick(Pet pet, PetOwner owner);
}
