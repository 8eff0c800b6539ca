/*
 * Groups integer-coded enums for protocol UI elements, text elements, icons, units, timer
 * directions and user-manager permissions. Each enum stores its code in value and maps a code back
 * with getByValue. That lookup scans values() in order and falls back to a default constant when
 * nothing matches.
 */
package com.philips.guardian.infoobjects;

public class CdsProtocolEnums 
{
	
	public enum ProtocolUiElementTypes
	{
		Unknown ( -1 ),
		Icon ( 0 ),
		Timer ( 1 ),
		SoftKeys ( 2 ),
		Phase (3),
		Text ( 4 ),
		Wave ( 5 ),
		Numeric ( 6 ),
		EwsNumeric ( 7 );
		
		private int value;
	
		private ProtocolUiElementTypes(int value) 
		{
			this.value = value;
		}
	
		/**
		 * Scans every constant without stopping, but codes are distinct, so at most one matches.
		 * An unlisted code such as 9 leaves the Unknown default. A null argument throws
		 * NullPointerException when it is unboxed for the comparison.
		 */
		public static ProtocolUiElementTypes getByValue( Integer value )
		{
			ProtocolUiElementTypes type = Unknown;
			
			for( ProtocolUiElementTypes tmp : ProtocolUiElementTypes.values() )
			{
				if ( tmp.value() == value )
				{
					type = tmp;
				}
			}
			
			return type;
		}
		
		public int value ()
		{
			return value;
		}
	}
	
	
	public enum TextElementTypes
	{
		Unknown ( -1 ),
		String ( 0 ),
		Checkbox ( 1 ),
		RadioOption ( 2 ),
		NamedTime ( 3 ),
		SubElementList ( 4 );
		
		private int value;
	
		private TextElementTypes(int value) 
		{
			this.value = value;
		}
	
		/**
		 * Same scan: getByValue(2) gives RadioOption, and any code outside -1 to 4 gives Unknown.
		 */
		public static TextElementTypes getByValue( Integer value )
		{
			TextElementTypes type = Unknown;
			
			for( TextElementTypes tmp : TextElementTypes.values() )
			{
				if ( tmp.value() == value )
				{
					type = tmp;
				}
			}
			
			return type;
		}
		
		public int value ()
		{
			return value;
		}
	}
	
	public enum IconTypes
	{
		Unknown ( -1 ),
		EcgLeadReview ( 0 ),
		LabReview ( 1 ),
		EndAcs ( 2 ),
		Capture12Lead ( 3 );
		
		private int value;
	
		private IconTypes(int value) 
		{
			this.value = value;
		}
	
		/**
		 * getByValue(3) gives Capture12Lead, and any other unlisted code gives Unknown.
		 */
		public static IconTypes getByValue( Integer value )
		{
			IconTypes type = Unknown;
			
			for( IconTypes tmp : IconTypes.values() )
			{
				if ( tmp.value() == value )
				{
					type = tmp;
				}
			}
			
			return type;
		}
		
		public int value ()
		{
			return value;
		}
	}
	
	public enum ProtocolUiUnitsOfMeasure
	{
		Unknown( -1 ),
		Minutes( 0 ),
		Hours( 1 );
		
		private int value;
	
		private ProtocolUiUnitsOfMeasure(int value) 
		{
			this.value = value;
		}
	
		/**
		 * Minutes is 0 and Hours is 1; every other code leaves Unknown.
		 */
		public static ProtocolUiUnitsOfMeasure getByValue( Integer value )
		{
			ProtocolUiUnitsOfMeasure getByValue = Unknown;
			
			for( ProtocolUiUnitsOfMeasure tmp : ProtocolUiUnitsOfMeasure.values() )
			{
				if ( tmp.value() == value )
				{
					getByValue = tmp;
				}
			}
			
			return getByValue;
		}
		
		public int value ()
		{
			return value;
		}
	}
	
	
	public enum ProtocolUiTimerDirections
	{
		/**
		 * Here Unknown carries code 1 rather than -1, so getByValue(1) and an unmatched code such
		 * as 0 both yield Unknown.
		 */
		Unknown( 1 ),
		Up( 2 ),
		Down( 3 );
		
		
		private int value;
	
		private ProtocolUiTimerDirections(int value) 
		{
			this.value = value;
		}
	
		public static ProtocolUiTimerDirections getByValue( Integer value )
		{
			ProtocolUiTimerDirections direction = Unknown;
			
			for( ProtocolUiTimerDirections tmp : ProtocolUiTimerDirections.values() )
			{
				if ( tmp.value() == value )
				{
					direction = tmp;
				}
			}
			
			return direction;
		}
		
		public int value ()
		{
			return value;
		}
	}
	
	public enum UserMgrPermission
	{
		/**
		 * Each code other than NoPermissions is a distinct single bit.
		 */
		NoPermissions (0x00),
		ReviewData (0x01),
		ValidateData (0x02),
		ViewPatientList (0x04),
		ChangeProtocol (0x08),
		SendNotification (0x00010000),
		AckNotification (0x00020000),
		LogEvent (0x00040000);
		
		private int value;
	
		private UserMgrPermission(int value) 
		{
			this.value = value;
		}
	
		/**
		 * Matches only exact codes. A combined mask such as 0x03 (ReviewData plus ValidateData)
		 * matches no constant and returns NoPermissions, as 0 does.
		 */
		public static UserMgrPermission getByValue( Integer value )
		{
			UserMgrPermission permission = NoPermissions;
			
			for( UserMgrPermission tmp : UserMgrPermission.values() )
			{
				if ( tmp.value() == value )
				{
					permission = tmp;
				}
			}
			
			return permission;
		}
		
		public int value ()
		{
			return value;
		}
	}
}
