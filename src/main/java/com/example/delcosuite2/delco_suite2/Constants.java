/*
 * Shared static values: log tags, a preferences key, storage folder names under DelcoSuite,
 * parameter display labels, buffer and firmware address sizes, operating-state and packet codes,
 * dialog fragment tags, and transport codes. Every field is static final, so other classes read
 * them through static import or the class name.
 */
package com.example.delcosuite2.delco_suite2;

public class Constants {
    static final String LOG_TAG = "myLogs";
    static final String LOG_DATA = "Data";
    static final String LOG_BT = "BT";
    static final String LOG_USB = "USB";

    /**
     * Shared-preferences key under which BT.saveBTAddr stores the last connected device address.
     */
    static final String LastBTAddress = "LastBTAddr";

    static final String DIR_MAIN = "DelcoSuite";
    static final String DIR_DIAG = "DelcoSuite/Diag";
    static final String DIR_LOG = "DelcoSuite/Log";
    static final String DIR_FORWRITINGFIRMWARE ="DelcoSuite/ForWritingFirmware";
    static final String DIR_DCFG = "DelcoSuite/Dcfg";
    static final String DIR_SAVEDFIRMWARE ="DelcoSuite/SavedFirmware";

    static final String param_average_consumption ="Расход л/ч средний";
    static final String param_instant_consumption = "Расход л/ч мгновенный";
    static final String param_100_average_consumption = "Расход л/100км средний, л";
    static final String param_100_instant_consumption = "Расход л/100км мгновенный";
    static final String param_consumption = "Потребляемый расход, л";
    static final String param_expected_mileage = "Ожидаемый пробег, км";
    static final String param_expected_time_work = "Ожидаемое время работы, ч";
    /**
     * Both sizes are 173, one more than 172.
     */
    final static int MAX_RBUFF = 172+1;
    final static int MAX_TBUFF = 172+1;

    final static int MAX_SPEED_COUNT = 100;

    final static int HALF_MAX_SPEED_COUNT = 50;

    /**
     * 0x8000 is 32768 bytes; FBinSize 0x10000 is 65536, twice as large.
     */
    final static int BinSize = 0x8000;

    final static int FBinSize = 0x10000;

    final static int StartWriteFAdr = 0x2000;

    /**
     * StartReadAdr through EndReadAdr inclusive spans 0xFFFF - 0x8000 + 1 = 0x8000 addresses, the
     * same count as BinSize.
     */
    final static int StartReadAdr = 0x8000;

    final static int EndReadAdr = 0xFFFF;

    final static int StartReadFAdr = 0x0000;


    /**
     * The values 0 to 4 are all distinct, so a single byte can name exactly one of these states.
     */
    final static byte STATE_IDLE = 0;
    final static byte STATE_DIAGNOSTIC = 1;
    final static byte STATE_FIRMWARE_DOWNLOAD = 2;
    final static byte STATE_FLASH_DOWNLOAD = 3;
    final static byte STATE_FIRMWARE_UPLOAD = 4;

    final static int STATE_PROGRES_DIALOG_FIRMWARE = 511;
    final static int STATE_PROGRES_DIALOG_FLASH = 1023;

    /**
     * Several codes share values: PacketWait and PacketDataALDL are 1, PacketRecv and
     * PacketMemoryDump 2, PacketAvail and PacketMemoryTest 3. A value therefore only has meaning
     * together with the field it was read from.
     */
    final static byte PacketNormal = 0;
    final static byte PacketRecv = 2;

    final static byte PacketWait = 1;
    final static byte PacketDataALDL = 1;
    final static byte PacketFuncCtrlIEFI = 4;
    final static byte PacketReqLoadRam = 5;
    final static byte PacketLoadRam = 6;
    final static byte PacketAvail = 3;
    final static byte PacketMemoryTest = 3;
    final static byte PacketMemoryDump = 2;
    final static byte PacketErrorReset =10;
    final static byte PacketFuncCtrlITMS =19;

    static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    final static int ECU_ID =  0xF4;               //ECU ID для использования в кадре битовой карты ошибок ?

    //для ITMS
    final static char GAS = 'G';
    final static char PETROL = 'B';

    static final String FirmwareDialogFragment = "FirmwareDialogFragment";
    static final String RamEraseDialogFragment = "RamEraseDialogFragment";
    static final String NoticeDialogFragment = "NoticeDialogFragment";

    //настройки USB
    static final String ACTION_USB_PERMISSION = "com.example.delcosuite2.USB_PERMISSION";

    //очередь работы интерфейсов
    static final int UseBT = 1;
    static final int UseUSB = 2;

    //возможные варианты подключения ком. интерфейсов
    static final int BTAvailable = 1;
    static final int USBAvailable = 2;
    /**
     * Equals BTAvailable | USBAvailable (1 | 2), so each transport occupies its own bit.
     */
    static final int BTandUSBAvailable = 3;
}
