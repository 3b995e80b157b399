package com.velvovan.android.PrettyPetTycoon;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.PrettyStaff;
import com.velvovan.prettytemplate.STAFF_STATE;

import org.cocos2d.types.CGPoint;

/**
 * Staff variant that reads per-level stats from StaffDNA.plist and falls back to fixed formulas
 * when a level has no entry.
 */
public class FruitPrettyStaff extends PrettyStaff 
{
	public FruitPrettyStaff()
	{
	}
	public FruitPrettyStaff(int dnaid,int staffid,int level,CGPoint pos)
	{
		super(dnaid,staffid,level,pos);
		// Looks up the entry by mDnaID, which super() has already set; a missing DNA entry makes
		// staffdict null and the next line throws.
		NSDictionary staffdict = (NSDictionary) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict/" + mDnaID);
		
		// Without a plist entry for this level the formulas apply. For example, level 3 on a
		// 480-wide screen gives walkPPS (100 + 2 * 20) = 140 and serviceSpeed 0.9^2 = 0.81.
		if( staffdict.getData("level/"+mLevel) != null )
		{
			//Get walking speed, scaled to the screen width
			walkPPS = ((NSNumber)staffdict.getData("level/"+mLevel+"/walkPPS")).floatValue() * GameUnit.getDeviceScreenSize().width / 480.0f ;
			//Get Service Speed
			serviceSpeed = ((NSNumber)staffdict.getData("level/"+mLevel+"/serviceSpeed")).floatValue();
		}
		else
		{
			//Use formula to calculate walking and service speed
			
			//Get walking speed, scaled to the screen width
			walkPPS = (100 + (mLevel-1) * 20) * GameUnit.getDeviceScreenSize().width / 480.0f;
			//Get Service Speed
			serviceSpeed = (float) Math.pow( 0.9 , mLevel -1 );
		}
		
		// Upgrade cost comes from the next level's entry. At the last defined level the fallback
		// is 0 money and 100 game points.
		if( staffdict.getData("level/"+(mLevel+1)) != null )
		{
			//Get upgrade required money
			upgradeMoney = staffdict.getNSNumber("level/"+(mLevel+1)+"/upgrade/money").floatValue();
			//Get upgrade required points
			upgradeGamePoint = staffdict.getNSNumber("level/"+(mLevel+1)+"/upgrade/gamePoint").floatValue();
			//Get upgrade description
			upgradeDesc = (String)staffdict.getData("level/"+(mLevel+1)+"/upgrade/desc");
		}
		else
		{
			//No data for the next level, use fixed upgrade requirement
			
			//Get upgrade required money
			upgradeMoney = 0.0f;
			//Get upgrade required points
			upgradeGamePoint = 100;
			//Get upgrade description
			
			if( mDnaID == 6 ) 
			{	
				// DNA 6 reuses the level 5 upgrade text; if that key is absent, upgradeDesc stays
				// null.
				upgradeDesc = (String)staffdict.getData("level/5/" + "upgrade/desc"); 
			}
			else
			{	
				// The format string receives the staff name and the next level number.
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_staff_desc),name,mLevel+1);
			}
		}
	}
	
	
	/**
	 * Level 0 means not yet bought: the sprite is dimmed to 150 opacity and shows the purchase
	 * bubble instead of the upgrade bubble.
	 */
	@Override
	public void showUpgrade()
	{
		mSprite.setUserInteractionEnabled(true);
		staffState = STAFF_STATE.STAFF_SHOWING_UPGRADE;
		mSprite.setVisible(true);
		mSprite.setOpacity((mLevel > 0)? 255:150);
		NSDictionary dict = PrettyManager.sharedManager().getDNADict("StaffDNA.plist");
		String s = (String) dict.getData("Bubbles/picDict" + ((mLevel==0)?"/purchase":"/upgrade") );
		displayBubble( s , GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE );
	}
}
