/*
 * Maps paced modes to the integer codes 0 to 2, with lookups by code or by constant name that fall
 * back to NotPaced.
 */
package com.philips.guardian.infoobjects;

public enum PatPacedMode 
{
    NotPaced( 0 ),
    PacedGen( 1 ),
    PacedUnconfirmed( 2 );

    private final int value;

    private PatPacedMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code such as 5 yields NotPaced, the same result as code 0.
     */
    public static PatPacedMode fromInt( int myEnum )
    {
        for( PatPacedMode status : PatPacedMode.values() )
        {
            if ( status.getValue() == myEnum )
            {
                return status;
            }
        }

        return PatPacedMode.NotPaced;
    }

    /**
     * Name matching is exact and case-sensitive, so null or "pacedgen" yields NotPaced.
     */
    public static PatPacedMode fromString( String myEnum )
    {
        for( PatPacedMode status : PatPacedMode.values() )
        {
            if ( status.name().equals( myEnum ) )
            {
                return status;
            }
        }

        return PatPacedMode.NotPaced;
    }
}
