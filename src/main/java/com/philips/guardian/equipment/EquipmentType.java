/*
 * Maps numeric equipment type codes to named device kinds; the codes are sparse, jumping from 51
 * to 512 and then into the 1024 and 2048 ranges.
 */
package com.philips.guardian.equipment;

/**
 * Identifier for a given physical measurement device.
 */
public enum EquipmentType
{
    Unknown(0),
    Picovue(1),
    AntaresLight(2),
    AntaresModular(3),
    SdnHardwired(4),
    TelemUnknown(5),
    TelemTuhfman(6),
    TelemMagic(7),
    Junior(8),
    Dasher(9),
    TelemCit(10),
    TelemCitSpo2(11),
    Calimini(12),
    Mrx(13),
    Mp5(14),
    Mmsplus(15),
    Mp2(16),
    IbridgeEc40Hub(17),
    IbridgeEc48Hub(18),
    SrrHyperion(19),
    SrrTitan(20),
    Olympus(21),
    Telesto(22),
    TelemPwm(23),
    SrrAtlas(24),
    SrrRemoteControl(25),
    SrrCalypso(26),
    ObUs(27),
    ObEcgIup(28),
    ObTocoMp(29),
    ObCharger(30),
    DelphiLow9In(31),
    DelphiLow12In(32),
    DelphiLow15In(33),
    DelphiHigh9In(34),
    DelphiHigh12In(35),
    DelphiHigh15In(36),
    Mx600(37),
    Mx700(38),
    Mx800(39),
    TelemMambo(40),
    ObRhea(41),
    ExtDevServer(42),
    SureSigns(43),
    ObHelene(44),
    Visica(45),
    XG50(47),
    MP5SC(51),
    X1(512),
    Fms4Slot(513),
    Fms8Slot(514),
    IicCgs(1024),
    IicNgs(1025),
    Bed(1026),
    Xsw(1027),
    ExtDevMsmtWsA(2048),
    ExtDevMsmtWsB(2049),
    ExtDevMsmtEsBedSensor(2050),
    ExtDevMsmtBiosensorA(2051),
    ExtDevMsmtBiosensorG(2052),
    ExtDevInfraBiosensorRelay(2053),
    ExtDevMsmtBiosensorGx(2054),
    Proto(65534),
    /**
     * 0xFFFFFFFF as an int equals -1, so getById(-1) returns Any.
     */
    Any(0xFFFFFFFF);


    /**
     * The id.
     */
    private int id = 0;


    private EquipmentType(final int id)
    {
        this.id = id;
    }


    public int getId()
    {
        return id;
    }


    /**
     * Checks every constant without stopping and keeps the last match; the codes are distinct, so
     * at most one matches, and a code with no constant, such as 46 or 48, yields Unknown.
     */
    public static EquipmentType getById(final int id)
    {
        EquipmentType result = Unknown;

        for (EquipmentType medicalDeviceType : values())
        {
            if (medicalDeviceType.getId() == id)
            {
                result = medicalDeviceType;
            }
        }

        return result;
    }
}
