/*
 * Caregiver entry read from XML or built directly, holding a care group colour as an int, a full
 * name and an id, and it can be serialized.
 */
package com.philips.guardian.comm.messages.entities;

import com.philips.guardian.helper.ColorHelper;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "MobileCaregiver")
public class MobileCaregiver implements Serializable{
   @Element(name = "CaregroupColor", required = false)
   protected int CareGroupColor;
   @Element(name = "FullName", required = false)
   protected String FullName;
   @Element(name = "Id", required = false)
   protected String Id;

   public MobileCaregiver(String CareGroupColor, String FullName, String Id) {

      // The colour arrives as a string and is stored in the int form that ColorHelper returns.
      this.CareGroupColor = ColorHelper.getColorFromString(CareGroupColor);
      this.FullName = FullName;
      this.Id = Id;
   }

   public synchronized String getFullName() {
      return FullName;
   }


   public synchronized String getId() {
      return Id;
   }

}
