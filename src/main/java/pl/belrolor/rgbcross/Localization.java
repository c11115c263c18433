/*
 * Holds the app's shared enums and turns enum values and short text codes into display strings in
 * the current language. Most lookups index an Android string-array resource by an enum's ordinal,
 * picking the array that matches the static Lang. The static context must be set before any lookup
 * runs, because every one of them reads resources through it. GetCompVersion, GetSpotLangString,
 * GetSpotTitle, GetSpecialText and GetSpecialTextOld all end in GetLabelText, which also applies
 * the requested capitalization.
 */
package pl.belrolor.rgbcross;

import android.content.Context;

/**
 * Text translations.
 */
public class Localization {
    /**
     * Shared by every lookup method. It must be assigned before the first Get* call, or the
     * resource read throws a NullPointerException.
     */
    static Context context;

    /**
     * GetSpotLangString relies on this order. Ordinals 1 to 5 (EN to FR) are added to
     * Label.Unknown's ordinal to reach English to French, so reordering these constants changes
     * which label a spot language shows. Unknown and Max have no arrays, so lookups return "",
     * "ERROR" or 0 for them.
     */
    enum language {
        Unknown,
        EN,
        PL,
        IT,
        ES,
        FR,
        NL,
        Max,
    }

    enum CommandType {
        None,
        ReturnConfig,
        NewComp,
        ReturnComp,
        AddSpot,
        SwitchSpotFrame,
        ChangeDateTime,
        ChangeCompMode,
        ReturnPosition,
        SendingRetry,
        ChangeBrightness,
        DeleteSpot,
        AddSpotExt,
        ReturnSpotData,
        InsertSpot,
        NewCompV2,
        ReturnCompV2,
        ChangeCompModeV2,
        AddFrame,
        DeviceCheck,
        DeviceCheckProtocol2,
        ModuleCheck,
        ModuleCheckLantronix,
        ModuleCheckLantronix2,
        ModuleCheckDigi,
    }

    enum Compress {
        Unknown,
        Repeat,
        Unique,
    }

    /**
     * Each constant carries its own id of -2, -1 or 0, and getValue returns that id rather than
     * the ordinal.
     */
    enum Module {
        UDP(-2),
        TCP(-1),
        List(0);

        final int id;

        Module(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Each ordinal is an index into the labelPL/EN/IT/ES/FR/NL arrays, so constants and array
     * entries must stay in the same order. A constant whose ordinal reaches past the end of an
     * array resolves to "ERROR" instead of throwing.
     */
    enum Label {
        Error,
        ConnectingPleaseWait,
        DeviceSearch,
        DisplaysFound,
        LastConnectedDisplay,
        ManualConnection,
        EnterTheIPNumber,
        Reconnect,
        RefreshConnection,
        DeviceProperties,
        ModuleProperties,
        Producer,
        ID,
        MAC,
        Port,
        Baudrate,
        Mask,
        Gate,
        Firmware,
        Hardware,
        MemoryCapacity,
        Name,
        IP,
        ConnectionInformation,
        NetworkName,
        SignalStrenght,
        WifiOffOrNoSignal,
        VeryWeak,
        Weak,
        Good,
        VeryGood,
        Display,
        Width,
        Height,
        Pixels,
        LoadComposition,
        ImportComposition,
        MyDevice,
        ExternalStorage,
        SDCard,
        LoadingComposition,
        SendingComposition,
        CompositionErrors,
        NoComposition,
        Spots,
        TotalFrames,
        FileSize,
        Dimension,
        Type,
        Board,
        CompositionInformation,
        DisplayType,
        SendError,
        TryAgain,
        NotEnoughFreeSpace,
        CustomImage,
        EditButton,
        Off,
        Open,
        Closed,
        Duty,
        H24,
        SlowM,
        Normal,
        Dynamic,
        WithDateAndClock,
        WithTempAndClock,
        WithDateTempClock,
        ConnectionWithDeviceRefreshed,
        SynchronizeWithDisplay,
        CurrentSettingsOfComposition,
        CompositionVersion,
        CompositionLanguage,
        Custom,
        Unknown,

        /**
         * These five must stay directly after Unknown, in the same order as language EN to FR, for
         * the ordinal offset in GetSpotLangString to work. Dutch is declared far below, so NL is
         * handled separately there.
         */
        English,
        Polish,
        Italian,
        Spanish,
        French,

        Version,
        OpenComposition,
        FileName,
        DecompressingComposition,
        UpdateSuccessful,
        Compositions,
        DownloadingDisplayConfiguration,
        DownloadingCompositionConfiguration,
        UpdatingComposition,
        ReadingComposition,
        SendComposition,
        CurrentComposition,
        CompositionToSend,
        UpdateAvailable,
        DoYouWantUpdateComposition,
        DisplaysIP,
        ItCanTakeUp,
        CompositionImportedSuccesfully,
        DeleteComposition,
        DeleteComposition2,
        Composition,
        HasBeenDeleted,
        ErrorOccurred,
        SpotChangedOnDisplay,
        DisplayCompositionIsIn,
        ChangeModeTo,
        YourIP,
        About,
        Settings,
        NoDisplay,
        Rename,
        DisplayLabel,
        DeleteDisplayFromList,
        NoCompositionInformation,
        Synchronize,
        FramesSend,
        Spot,
        DownloadCompositionForDisplay,
        CurrentCompositionSettingsWillBeLost,
        InternalStorageIsFull,
        Set2,
        NoDisplaysFound,
        PolishManufacturer,
        AllRightsReserved,
        DisplayProperties,
        BrightnessMode,
        GMT,
        Automatic,
        Daily,
        Weekly,
        Pharmacy,
        ShowTutorial,
        Welcome,
        ThisApplication,
        ConnetionWithCross,
        AlwaysRemember,
        FindCross,
        FindSmartCrosses,
        SynchronizeWith,
        SynchronizeWithCross,
        SpotOptions,
        PressAndHold,
        CompositionSending,
        SendNewComposition,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday,
        Brightness,
        SetValueForAllHours,
        UnsavedConfiguration,
        SaveBrightnessConfiguration,
        IncorrectCompositionMode,
        BrightnessSettings,
        SensorSettings,
        Auto,
        AmbientBrightness,
        DisplayBrightness,
        Invert,
        Save,
        Send,
        SetDefault,
        SynchronizeWithCrossBrightness,
        BrightnessHasBeenSet,
        Date,
        Time,
        UseDeviceDate,
        UseBelowSettings,
        SetDateAndTime,
        DateAndTimeSet,
        DateAndTime,
        Cancel,
        OK,
        Displays,
        Yes,
        Set,
        Close,
        Open2,
        Connect,
        Update,
        Import,
        Delete,
        Add,
        Download,
        Details,
        Skip,
        Done,
        SaveAndQuit,
        Quit,
        Change,
        Language,
        Refresh,
        Copy,
        CopyBrightness,
        CopyFrom,
        To,
        BrightnessSettingsDownloaded,
        BrightnessSettingsHasBeenSent,
        WithDate,
        WithTemp,
        WithClock,
        WithDateAndTemp,
        AddSpots,
        Day,
        Night,
        Scheduler,
        SchedulerMode,
        ManualMode,
        DisplayIsInUnsupportedMode,
        ScheduleHasBeenSet,
        StartTime,
        DisplayNotSynchronized,
        ModifySpot,
        AddSpot,
        SpotTextCannotBeEmpty,
        SpotWasntGenerated,
        Preview,
        SpotName,
        SpotText,
        AnimationSpeed,
        SlowF,
        Fast,
        BorderType,
        None,
        Static,
        Animated,
        TextColor,
        BackgroundColor,
        Generate,
        GeneratingSpot,
        YoursPharmacyName,
        CustomM,
        EditCustomSpots,
        PleaseWait,
        SendingSpot,
        SynchronizeWithDisplayBeforeSendingCustomSpot,
        AutomateCrossWithScheduler,
        CustomSpots,
        CreateYourOwnSpot,
        Dutch,
        Morning,
        Afternoon,
        Break,
        Vibrations,
        Compression,
        SlowSending,
        DisplayShortInfo,
    }

    enum CommandSubtype {
        NextSpot,
        PrevSpot,
        NextFrame,
        PrevFrame,
        GotoSpot,
        ReturnConfigSimple,
        SendingComposition,
        RefreshConnection,
        Synchronize,
        ChangeCompMode,
        SingleModuleCheck,
        InsertSpot,
        InsertFrames,
        SearchingForDevices,
        ChangeCompModeV2,
        None,
    }

    enum SendMode {
        TCP,
        UDP,
    }

    /**
     * Each ordinal is an index into the devName arrays. GetDevName does not check the length, so
     * every array needs an entry for every constant, Unknown included.
     */
    enum DevName {
        NB1,
        Tx,
        TXT3,
        Mn,
        Mn4G,
        Mn4a,
        Ko,
        Ko2,
        Ko5G,
        Py,
        PYL2,
        PYL3,
        LC2,
        TB1,
        ADR1,
        BCR1,
        CLKB,
        CLKC,
        DRPX,
        DEVX,
        LNS1,
        AD51,
        AM51,
        WAG2,
        AB1,
        WS1,
        Mn5G,
        Unknown,
    }

    enum DisplayType {
        Mono,
        Color,
        None,
    }

    enum DisplayShapeType { // Type of display according to shape
        Rectangle,
        RectangleDouble,
        Cross,
        CrossDouble,
        Unknown,
    }

    /**
     * Chooses which resource arrays and flag the lookups use. It starts as EN until something
     * reassigns it.
     */
    static language Lang = language.EN;

    enum activities {
        Settings,
        ButtonEdit,
        Compositions,
        AddSpot,
        Scheduler,
    }

    public enum Capitalize {
        LowerCase,
        CapitalizeFirst,
        CapitalizeAll,
        AsIs,
    }

    /**
     * Each ordinal is an index into the error arrays, with no length check in GetErrorText, so
     * each array needs as many entries as there are constants.
     */
    public enum Error {
        Connection,
        NoRespone,
        ValueOut,
        IncorrectValue,
        SettingFile,
        WrongConfig,
        NoComp,
        PartialComp,
        DisplayNotSupportedVersion,
        DisplayNotSupportedType,
        DisplayNotSupportedSize,
        NoDevices,
        MemoryError,
        FullMemory,
        NonEditable,
        ArchiveDoesntContainComp,
        ArchiveCopingError,
        IncorrectDataSize,
        BrightnessSensorNotconnected,
        DisplayNotSelected,
        FunctionNotSupported,
        DifferentDisplayVersion,
        IncorectDeviceDetected,
        ActionNotAvaiable,
        WifiOffNoSignalOrNoResponding,
        NotEnoughSpaceToGenerateSpot,
        SpotPreviewNotAvaiable,
        DifferentDisplayComposition,
        NoCustomSpotsToSet,
        NoConfiguration,
        NoFonts,
        IncorrectTimeInSchedule,
        UnknownCommand,
        DisplayHaveDifferentCompositionMode,

        None, // This is last one
    }

    public enum brightness {
        Daily,
        Weekly,
        None,
    }

    enum displayMode { // Mode displays
        Auto,
        Daily,
        Weekly,
        ManualSpots, // Manual mode, spot by spot
        ManualFrames, // Manual mode, frame to frame
        ScheduleDay,
        ScheduleWeek,
        NoConnection,
        PartialComp, // Partial composition
        NoComp, // No composition
    }

    /**
     * Returns the name at the device's ordinal in the current language's array. Language Unknown
     * or Max returns an empty string, and a short array throws ArrayIndexOutOfBoundsException.
     */
    static String GetDevName(DevName devNumber) {
        switch (Lang) {
            case PL:
                return context.getResources().getStringArray(R.array.devNamePL)[devNumber.ordinal()];
            case EN:
                return context.getResources().getStringArray(R.array.devNameEN)[devNumber.ordinal()];
            case IT:
                return context.getResources().getStringArray(R.array.devNameIT)[devNumber.ordinal()];
            case ES:
                return context.getResources().getStringArray(R.array.devNameES)[devNumber.ordinal()];
            case FR:
                return context.getResources().getStringArray(R.array.devNameFR)[devNumber.ordinal()];
            case NL:
                return context.getResources().getStringArray(R.array.devNameNL)[devNumber.ordinal()];
            default:
                return "";
        }
    }

    /**
     * Works like GetDevName, but over the error arrays. Unknown and Max return an empty string.
     */
    static String GetErrorText(Error errorID) {
        switch (Lang) {
            case PL:
                return context.getResources().getStringArray(R.array.errorPL)[errorID.ordinal()];
            case EN:
                return context.getResources().getStringArray(R.array.errorEN)[errorID.ordinal()];
            case IT:
                return context.getResources().getStringArray(R.array.errorIT)[errorID.ordinal()];
            case ES:
                return context.getResources().getStringArray(R.array.errorES)[errorID.ordinal()];
            case FR:
                return context.getResources().getStringArray(R.array.errorFR)[errorID.ordinal()];
            case NL:
                return context.getResources().getStringArray(R.array.errorNL)[errorID.ordinal()];
            default:
                return "";
        }
    }

    /**
     * Indexes langShort from zero, so langID 1 reads the first entry. A langID of 0 or below, or
     * one past the array's length, throws ArrayIndexOutOfBoundsException.
     */
    static String GetLangShort(int langID) {
        return context.getResources().getStringArray(R.array.langShort)[langID - 1];
    }

    /**
     * Resolves the label in two steps: first the raw text for the current language, then a case
     * transform. Every path leaves label non-null, so the transform step never sees null.
     */
    public static String GetLabelText(Label labelID, Capitalize capitalize) {
        String label;

        switch (Lang) {
            case PL:
                // The length check turns a missing translation into "ERROR" rather than an
                // exception. The array is read once for the check and again for the element.
                label = context.getResources().getStringArray(R.array.labelPL).length > labelID.ordinal() ? context.getResources().getStringArray(R.array.labelPL)[labelID.ordinal()] : "ERROR";
                break;
            case EN:
                label = context.getResources().getStringArray(R.array.labelEN).length > labelID.ordinal() ? context.getResources().getStringArray(R.array.labelEN)[labelID.ordinal()] : "ERROR";
                break;
            case IT:
                label = context.getResources().getStringArray(R.array.labelIT).length > labelID.ordinal() ? context.getResources().getStringArray(R.array.labelIT)[labelID.ordinal()] : "ERROR";
                break;
            case ES:
                label = context.getResources().getStringArray(R.array.labelES).length > labelID.ordinal() ? context.getResources().getStringArray(R.array.labelES)[labelID.ordinal()] : "ERROR";
                break;
            case FR:
                label = context.getResources().getStringArray(R.array.labelFR).length > labelID.ordinal() ? context.getResources().getStringArray(R.array.labelFR)[labelID.ordinal()] : "ERROR";
                break;
            case NL:
                label = context.getResources().getStringArray(R.array.labelNL).length > labelID.ordinal() ? context.getResources().getStringArray(R.array.labelNL)[labelID.ordinal()] : "ERROR";
                break;
            default:
                // Language Unknown and Max fall here. With CapitalizeFirst this "ERROR" becomes
                // "Error", and with LowerCase it becomes "error".
                label = "ERROR";
        }

        // AsIs matches no case, so the text comes back exactly as stored.
        switch (capitalize) {
            case LowerCase:
                label = label.toLowerCase();
                break;
            case CapitalizeFirst:
                // Lowercasing first means only characters that start a sentence end up uppercase,
                // whatever case the resource uses.
                label = label.toLowerCase();
                StringBuilder stringBuilder = new StringBuilder(label);
                // Set true at the start and after each '.', '!' or '?'. The first letter or digit
                // that follows gets uppercased and clears the flag. For example, "hello. 2 items?"
                // becomes "Hello. 2 items?". The 'h' at index 0 is raised, the '.' at index 5 sets
                // the flag, and the '2' consumes it, so "items" stays lowercase.
                boolean isStart = true;
                for (int i = 0; i < stringBuilder.length(); i++) {
                    // This runs before the letter test in the same pass, but punctuation is never
                    // a letter or digit, so a mark sets the flag only for the characters after it.
                    if (stringBuilder.charAt(i) == '.' || stringBuilder.charAt(i) == '!' || stringBuilder.charAt(i) == '?')
                        isStart = true;
                    if (isStart && (Character.isLetter(stringBuilder.charAt(i)) || Character.isDigit(stringBuilder.charAt(i)))) {
                        stringBuilder.setCharAt(i, Character.toUpperCase(stringBuilder.charAt(i)));
                        isStart = false;
                    }
                }
                label = stringBuilder.toString();
                break;
            case CapitalizeAll:
                label = label.toUpperCase();
                break;
        }

        return label;
    }

    static String GetCompVersion(int compVersion) {
        // Codes of 800 or more show the lowercase Custom label. Smaller codes split into major and
        // two-digit minor, so 105 gives "1.05" and 712 gives "7.12". String.format uses the
        // default locale.
        return compVersion >= 800 ? GetLabelText(Label.Custom, Capitalize.LowerCase) : Integer.toString(compVersion / 100) + "." + String.format("%02d", compVersion % 100);
    }

    static String GetSpotLangString(language spotLanguage) {
        // Dutch is not adjacent to the other language labels in Label, so the ordinal offset below
        // cannot reach it.
        if (spotLanguage == language.NL)
            return GetLabelText(Label.Dutch, Capitalize.LowerCase);
        // Adds the language's ordinal to Label.Unknown's ordinal. PL (ordinal 2) lands on
        // Label.Polish and FR (5) on Label.French. Unknown shows the Custom label instead.
        return spotLanguage == language.Unknown ? GetLabelText(Label.Custom, Capitalize.LowerCase) : GetLabelText(Label.values()[Label.Unknown.ordinal() + spotLanguage.ordinal()], Capitalize.LowerCase);
    }

    static language GetSpotLang(String languageSymbol) {
        // The match is exact and case-sensitive, so "pl" maps to Unknown. A null symbol throws a
        // NullPointerException, because Java's switch on a String rejects null.
        switch (languageSymbol) {
            case "PL":
                return language.PL;
            case "EN":
                return language.EN;
            case "IT":
                return language.IT;
            case "ES":
                return language.ES;
            case "FR":
                return language.FR;
            case "NL":
                return language.NL;
            default:
                return language.Unknown;
        }
    }

    /* Translate spot text */
    static String GetSpotTitle(String text) {
        // Matching ignores case, so "OPEN" and "open" both map to the Open label. Unmatched text
        // is returned in its original case, not lowercased.
        switch (text.toLowerCase()) {
            case "off":
                return GetLabelText(Label.Off, Capitalize.CapitalizeFirst);
            case "open":
                return GetLabelText(Label.Open, Capitalize.CapitalizeFirst);
            case "close":
                return GetLabelText(Label.Closed, Capitalize.CapitalizeFirst);
            case "duty":
                return GetLabelText(Label.Duty, Capitalize.CapitalizeFirst);
            // Both "24h" and "12h" show the same H24 label.
            case "24h":
            case "12h":
                return GetLabelText(Label.H24, Capitalize.CapitalizeFirst);
            case "apteka":
                return GetLabelText(Label.Pharmacy, Capitalize.CapitalizeFirst);
            case "custom":
                return GetLabelText(Label.CustomM, Capitalize.CapitalizeFirst);
            default:
                return text;
        }
    }

    static String GetSpecialText(String text) {
        // Matching is case-sensitive, and upper- and lower-case codes mean different things. "D"
        // gives WithDate, but "d" gives WithDateAndClock, as do "DC". The lowercase codes map the
        // same way as in GetSpecialTextOld. Any other code, such as "x", is returned unchanged.
        switch (text) {
            case "D":
                return GetLabelText(Label.WithDate, Capitalize.LowerCase);
            case "T":
                return GetLabelText(Label.WithTemp, Capitalize.LowerCase);
            case "C":
                return GetLabelText(Label.WithClock, Capitalize.LowerCase);
            case "DT":
                return GetLabelText(Label.WithDateAndTemp, Capitalize.LowerCase);
            case "DC":
                return GetLabelText(Label.WithDateAndClock, Capitalize.LowerCase);
            case "TC":
                return GetLabelText(Label.WithTempAndClock, Capitalize.LowerCase);
            case "DTC":
                return GetLabelText(Label.WithDateTempClock, Capitalize.LowerCase);
            case "S":
                return GetLabelText(Label.SlowM, Capitalize.LowerCase);
            case "F":
                return GetLabelText(Label.Dynamic, Capitalize.LowerCase);
            case "N":
                return GetLabelText(Label.Normal, Capitalize.LowerCase);
            case "d":
                return GetLabelText(Label.WithDateAndClock, Capitalize.LowerCase);
            case "t":
                return GetLabelText(Label.WithTempAndClock, Capitalize.LowerCase);
            case "dt":
                return GetLabelText(Label.WithDateTempClock, Capitalize.LowerCase);
            case "s":
                return GetLabelText(Label.SlowM, Capitalize.LowerCase);
            case "f":
                return GetLabelText(Label.Dynamic, Capitalize.LowerCase);
            case "n":
                return GetLabelText(Label.Normal, Capitalize.LowerCase);
        }
        return text;
    }

    static String GetSpecialTextOld(String text) {
        // Lowercases before matching, so uppercase "D" gives WithDateAndClock here, while
        // GetSpecialText gives WithDate for it. Only the six lowercase codes are recognized, and
        // anything else comes back as passed.
        switch (text.toLowerCase()) {
            case "d":
                return GetLabelText(Label.WithDateAndClock, Capitalize.LowerCase);
            case "t":
                return GetLabelText(Label.WithTempAndClock, Capitalize.LowerCase);
            case "dt":
                return GetLabelText(Label.WithDateTempClock, Capitalize.LowerCase);
            case "s":
                return GetLabelText(Label.SlowM, Capitalize.LowerCase);
            case "f":
                return GetLabelText(Label.Dynamic, Capitalize.LowerCase);
            case "n":
                return GetLabelText(Label.Normal, Capitalize.LowerCase);
        }
        return text;
    }

    /**
     * Returns the mipmap resource id of the flag for the current language. Unknown and Max return
     * 0, which is not a valid resource id.
     */
    static int SetFlag() {
        switch (Lang) {
            case PL:
                return R.mipmap.flag_pl;
            case EN:
                return R.mipmap.flag_en;
            case IT:
                return R.mipmap.flag_it;
            case ES:
                return R.mipmap.flag_es;
            case FR:
                return R.mipmap.flag_fr;
            case NL:
                return R.mipmap.flag_nl;
            default:
                return 0;
        }
    }
}
