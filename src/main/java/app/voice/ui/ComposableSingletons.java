/*
 * Holds shared ComposableBlock instances. Each is built once, when the class initialises, from an
 * integer key, a content lambda taken from LanguageSettingsContent, VoiceSettingsLambda or
 * ActionButtonsContent, and the flag false. The lambdaN fields are the blocks themselves. The
 * named fields further down are second references to some of them, so a caller reading either name
 * gets the very same object. The class is abstract and declares only static fields, so it works
 * purely as a holder.
 */
package app.voice.ui;

import composition.ComposableBlock;

public abstract class ComposableSingletons {
    /**
     * Fields initialise top to bottom when the class is first used. Each block is created once and
     * then shared by every caller that reads its field.
     */
    public static final ComposableBlock lambda0 = new ComposableBlock(-333861601, LanguageSettingsContent.ConfirmButton, false);

    /**
     * lambda0 and lambda1 have no alias in this class, so they are reachable here only under their
     * numbered names.
     */
    public static final ComposableBlock lambda1 = new ComposableBlock(-763519907, LanguageSettingsContent.DismissButton, false);

    /**
     * The VoiceSettingsLambda variants are not taken in numeric order: which variant a block wraps
     * is fixed only by its own line, so lambda2 wraps variant10, not variant2.
     */
    public static final ComposableBlock lambda2 = new ComposableBlock(-638364168, VoiceSettingsLambda.variant10, false);

    public static final ComposableBlock lambda3 = new ComposableBlock(-853193321, VoiceSettingsLambda.variant11, false);

    public static final ComposableBlock lambda4 = new ComposableBlock(146301270, LanguageSettingsContent.RemoveButton, false);

    public static final ComposableBlock lambda5 = new ComposableBlock(-438470380, LanguageSettingsContent.CancelButton, false);

    public static final ComposableBlock lambda6 = new ComposableBlock(-422889489, VoiceSettingsLambda.variant8, false);

    /**
     * ActionButtonsContent and LanguageSettingsContent both supply button lambdas with similar
     * names. lambda7 wraps ActionButtonsContent.removeButton while lambda4 wraps
     * LanguageSettingsContent.RemoveButton, and the two are distinct blocks.
     */
    public static final ComposableBlock lambda7 = new ComposableBlock(661821719, ActionButtonsContent.removeButton, false);

    public static final ComposableBlock lambda8 = new ComposableBlock(77050069, ActionButtonsContent.cancelSecondaryButton, false);

    public static final ComposableBlock lambda9 = new ComposableBlock(92630960, VoiceSettingsLambda.variant21, false);

    public static final ComposableBlock lambda10 = new ComposableBlock(1177342168, LanguageSettingsContent.DeleteButton, false);

    public static final ComposableBlock lambda11 = new ComposableBlock(592570518, ActionButtonsContent.cancelButton, false);

    public static final ComposableBlock lambda12 = new ComposableBlock(608151409, VoiceSettingsLambda.variant19, false);

    public static final ComposableBlock lambda13 = new ComposableBlock(1692862617, LanguageSettingsContent.CloseDialogButton, false);

    public static final ComposableBlock lambda14 = new ComposableBlock(1123671858, VoiceSettingsLambda.variant13, false);

    public static final ComposableBlock lambda15 = new ComposableBlock(-185722577, VoiceSettingsLambda.variant7, false);

    public static final ComposableBlock lambda16 = new ComposableBlock(1567084246, VoiceSettingsLambda.variant16, false);

    public static final ComposableBlock lambda17 = new ComposableBlock(977756895, ActionButtonsContent.doneButton, false);

    public static final ComposableBlock lambda18 = new ComposableBlock(1347054046, VoiceSettingsLambda.variant15, false);

    public static final ComposableBlock lambda19 = new ComposableBlock(183254629, LanguageSettingsContent.ScanNewVoicesNotice, false);

    public static final ComposableBlock lambda20 = new ComposableBlock(260753676, ActionButtonsContent.emptyItem, false);

    public static final ComposableBlock lambda21 = new ComposableBlock(-1325912611, LanguageSettingsContent.TrySpeakerButton, false);

    public static final ComposableBlock lambda22 = new ComposableBlock(-1525805790, LanguageSettingsContent.InstalledLabel, false);

    public static final ComposableBlock lambda23 = new ComposableBlock(581405510, ActionButtonsContent.noInstalledItem, false);

    public static final ComposableBlock lambda24 = new ComposableBlock(-300139997, LanguageSettingsContent.DownloadableLabel, false);

    public static final ComposableBlock lambda25 = new ComposableBlock(-1920648552, LanguageSettingsContent.LoadingDownloadableNotice, false);

    public static final ComposableBlock lambda26 = new ComposableBlock(-1311855775, LanguageSettingsContent.NoDownloadableVoices, false);

    public static final ComposableBlock lambda27 = new ComposableBlock(-400779314, LanguageSettingsContent.UnaddedLanguageHint, false);

    public static final ComposableBlock lambda28 = new ComposableBlock(-147824941, LanguageSettingsContent.AllLanguagesAddedNotice, false);

    public static final ComposableBlock lambda29 = new ComposableBlock(424847598, ActionButtonsContent.languageItem, false);

    public static final ComposableBlock lambda30 = new ComposableBlock(-1098526007, LanguageSettingsContent.NoAddedLanguagesNotice, false);

    public static final ComposableBlock lambda31 = new ComposableBlock(409817385, ActionButtonsContent.permissionButton, false);

    public static final ComposableBlock lambda32 = new ComposableBlock(1726396155, LanguageSettingsContent.AddNewLanguageButton, false);

    public static final ComposableBlock lambda33 = new ComposableBlock(859595565, ActionButtonsContent.spacerItem, false);

    public static final ComposableBlock lambda34 = new ComposableBlock(-1678267981, LanguageSettingsContent.ExportLogButton, false);

    public static final ComposableBlock lambda35 = new ComposableBlock(-1983039780, LanguageSettingsContent.ShareLogButton, false);

    public static final ComposableBlock lambda36 = new ComposableBlock(2022970458, ActionButtonsContent.retryLanguageTestButton, false);

    public static final ComposableBlock lambda37 = new ComposableBlock(727771857, ActionButtonsContent.retryDeleteButton, false);

    public static final ComposableBlock lambda38 = new ComposableBlock(-138915907, LanguageSettingsContent.DeleteDetectionModelButton, false);

    public static final ComposableBlock lambda39 = new ComposableBlock(-2001418374, LanguageSettingsContent.DeleteDetectionModelTextButton, false);

    public static final ComposableBlock lambda40 = new ComposableBlock(1586952316, LanguageSettingsContent.CancelDeleteButton, false);

    public static final ComposableBlock lambda41 = new ComposableBlock(621158273, VoiceSettingsLambda.variant20, false);

    public static final ComposableBlock lambda42 = new ComposableBlock(-298587791, LanguageSettingsContent.DownloadModelButton, false);

    public static final ComposableBlock lambda43 = new ComposableBlock(-733093389, LanguageSettingsContent.CancelDownloadButton, false);

    public static final ComposableBlock lambda44 = new ComposableBlock(-1148232776, VoiceSettingsLambda.variant4, false);

    public static final ComposableBlock lambda45 = new ComposableBlock(1214690869, VoiceSettingsLambda.variant14, false);

    /**
     * lambda46 wraps ActionButtonsContent.cancelDownloadButton, a different lambda from
     * LanguageSettingsContent.CancelDownloadButton in lambda43, which is the block
     * cancelDownloadContent below points to.
     */
    public static final ComposableBlock lambda46 = new ComposableBlock(760819060, ActionButtonsContent.cancelDownloadButton, false);

    public static final ComposableBlock lambda47 = new ComposableBlock(345679673, VoiceSettingsLambda.variant18, false);

    public static final ComposableBlock lambda48 = new ComposableBlock(-1586363978, VoiceSettingsLambda.variant6, false);

    public static final ComposableBlock lambda49 = new ComposableBlock(1839592122, VoiceSettingsLambda.variant17, false);

    public static final ComposableBlock lambda50 = new ComposableBlock(-525144325, VoiceSettingsLambda.variant9, false);

    public static final ComposableBlock lambda51 = new ComposableBlock(-956992869, VoiceSettingsLambda.variant12, false);

    public static final ComposableBlock lambda52 = new ComposableBlock(1885491260, LanguageSettingsContent.DefaultCancelButton, false);

    public static final ComposableBlock lambda53 = new ComposableBlock(-1585076061, LanguageSettingsContent.EditParamsButton, false);

    public static final ComposableBlock lambda54 = new ComposableBlock(1254281616, LanguageSettingsContent.TryParamsButton, false);

    public static final ComposableBlock lambda55 = new ComposableBlock(-1695191858, LanguageSettingsContent.RestoreDefaultParamsButton, false);

    public static final ComposableBlock lambda56 = new ComposableBlock(-1002924995, VoiceSettingsLambda.variant3, false);

    public static final ComposableBlock lambda57 = new ComposableBlock(-1369732236, VoiceSettingsLambda.variant5, false);

    /*
     * The blocks under the names their callers use; each is one of the blocks above, so it is
     * declared after them.
     */
    public static final ComposableBlock downloadingContent = lambda15;
    /**
     * installedContent resolves to lambda17, whose content is ActionButtonsContent.doneButton.
     */
    public static final ComposableBlock installedContent = lambda17;
    public static final ComposableBlock idleContent = lambda18;
    /**
     * busyContent resolves to lambda19, which wraps LanguageSettingsContent.ScanNewVoicesNotice.
     */
    public static final ComposableBlock busyContent = lambda19;
    /**
     * disabledContent resolves to lambda20, the block built around ActionButtonsContent.emptyItem.
     */
    public static final ComposableBlock disabledContent = lambda20;
    public static final ComposableBlock installedHeader = lambda22;
    /**
     * installedEmpty resolves to lambda23, which wraps ActionButtonsContent.noInstalledItem.
     */
    public static final ComposableBlock installedEmpty = lambda23;
    public static final ComposableBlock downloadableHeader = lambda24;
    public static final ComposableBlock downloadableLoading = lambda25;
    public static final ComposableBlock downloadableEmpty = lambda26;
    /**
     * favoritesHeader resolves to lambda27, which wraps
     * LanguageSettingsContent.UnaddedLanguageHint. The alias name and the lambda name describe the
     * same block differently, so go by the target when editing.
     */
    public static final ComposableBlock favoritesHeader = lambda27;
    public static final ComposableBlock favoritesEmpty = lambda28;
    /**
     * recentHeader resolves to lambda29, whose content is ActionButtonsContent.languageItem, and
     * recentEmpty below resolves to lambda30 with LanguageSettingsContent.NoAddedLanguagesNotice.
     */
    public static final ComposableBlock recentHeader = lambda29;
    public static final ComposableBlock recentEmpty = lambda30;
    public static final ComposableBlock addLanguageEntryContent = lambda32;
    public static final ComposableBlock listFooter = lambda33;
    /**
     * selectionButtonContent and entryOptionButtonContent point back to earlier blocks: lambda4
     * with LanguageSettingsContent.RemoveButton and lambda10 with
     * LanguageSettingsContent.DeleteButton.
     */
    public static final ComposableBlock selectionButtonContent = lambda4;
    public static final ComposableBlock entryOptionButtonContent = lambda10;
    /**
     * confirmDeletionContent resolves to lambda38 with
     * LanguageSettingsContent.DeleteDetectionModelButton, and dismissDeletionContent to lambda40
     * with LanguageSettingsContent.CancelDeleteButton.
     */
    public static final ComposableBlock confirmDeletionContent = lambda38;
    public static final ComposableBlock dismissDeletionContent = lambda40;
    /**
     * confirmDownloadContent resolves to lambda42, which wraps
     * LanguageSettingsContent.DownloadModelButton.
     */
    public static final ComposableBlock confirmDownloadContent = lambda42;
    public static final ComposableBlock cancelDownloadContent = lambda43;
    /**
     * dismissDownloadContent resolves to lambda52, the block around
     * LanguageSettingsContent.DefaultCancelButton.
     */
    public static final ComposableBlock dismissDownloadContent = lambda52;
}
