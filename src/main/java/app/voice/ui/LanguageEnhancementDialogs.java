/*
 * Builds the button bodies for the language-enhancement download and deletion dialogs: each
 * variant passes E.k1_2.f a remembered bound method reference on app, a modifier tagged for tests
 * and one of the fixed ComposableSingletons contents. The five variants share one shape and differ
 * only in the app method bound, the tag and the content: 0 binds cancelLanguageEnhancement, 1
 * confirmLanguageEnhancementDeletion, 2 dismissLanguageEnhancementDeletion, 3
 * confirmLanguageEnhancementDownload, and any other value dismissLanguageEnhancementDownload. The
 * app is held from construction and shared by every variant.
 */
package app.voice.ui;

import androidx.compose.ui.platform.TestTagKt;
import app.reference.BoundMethodReference;
import tts.vocalizer.VocalizerApp;

public final class LanguageEnhancementDialogs implements G1.e_2 {
    /**
     * Picks the dialog button in i; it is fixed at construction, and values other than 0 to 3 all
     * fall to the download-dismiss branch.
     */
    public final int variant;

    public final VocalizerApp app;

    public LanguageEnhancementDialogs(VocalizerApp vocalizerApp, int i) {
        this.variant = i;
        this.app = vocalizerApp;
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                H.p_2 composer = (H.p_2) obj;
                // When the low two bits of the changed flags equal 2 and composer.y() is true,
                // this branch calls M and returns Unit before any reference is made or E.k1_2.f is
                // called; flags 6 give 6 & 3 = 2 and can skip, while 7 gives 3 and always goes on.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.y()) {
                    composer.M();
                    return kotlin.Unit.INSTANCE;
                }
                composer.R(5004770);
                VocalizerApp vocalizerApp = this.app;
                boolean zChangedInstance = composer.h(vocalizerApp);
                Object objRememberedValue = composer.H();
                // The bound reference is made again only when composer.h(app) is true or the
                // stored slot still holds H.l_2.a; otherwise the object from an earlier pass is
                // reused, so one click handler instance stays in place across passes with the same
                // app.
                if (zChangedInstance || objRememberedValue == H.l_2.a) {
                    // The method name and the JVM descriptor ()V identify
                    // cancelLanguageEnhancement as a no-argument void method on VocalizerApp,
                    // bound to this app.
                    objRememberedValue = new BoundMethodReference(0, vocalizerApp, VocalizerApp.class, "cancelLanguageEnhancement", "cancelLanguageEnhancement()V", 0, 21);
                    composer.a0(objRememberedValue);
                }
                composer.p(false);
                // The test tag string is the handle UI tests use to find this button, so any
                // lookup by an old tag stops matching if it is renamed.
                E.k1_2.f((G1.a_2) objRememberedValue, TestTagKt.testTag(T.m_2.a, "language-enhancement-download-cancel"), false, null, null, null, ComposableSingletons.cancelDownloadContent, composer, 805306416, 508);
                return kotlin.Unit.INSTANCE;
            // Same steps as variant 0, with the deletion confirm method, its own tag and its own
            // content.
            case 1:
                H.p_2 composer2 = (H.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.y()) {
                    composer2.M();
                    return kotlin.Unit.INSTANCE;
                }
                composer2.R(5004770);
                VocalizerApp vocalizerApp2 = this.app;
                boolean zChangedInstance2 = composer2.h(vocalizerApp2);
                Object objRememberedValue2 = composer2.H();
                if (zChangedInstance2 || objRememberedValue2 == H.l_2.a) {
                    objRememberedValue2 = new BoundMethodReference(0, vocalizerApp2, VocalizerApp.class, "confirmLanguageEnhancementDeletion", "confirmLanguageEnhancementDeletion()V", 0, 22);
                    composer2.a0(objRememberedValue2);
                }
                composer2.p(false);
                E.k1_2.f((G1.a_2) objRememberedValue2, TestTagKt.testTag(T.m_2.a, "language-enhancement-delete-confirm"), false, null, null, null, ComposableSingletons.confirmDeletionContent, composer2, 805306416, 508);
                return kotlin.Unit.INSTANCE;
            case 2:
                H.p_2 composer3 = (H.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.y()) {
                    composer3.M();
                    return kotlin.Unit.INSTANCE;
                }
                composer3.R(5004770);
                VocalizerApp vocalizerApp3 = this.app;
                boolean zChangedInstance3 = composer3.h(vocalizerApp3);
                Object objRememberedValue3 = composer3.H();
                if (zChangedInstance3 || objRememberedValue3 == H.l_2.a) {
                    objRememberedValue3 = new BoundMethodReference(0, vocalizerApp3, VocalizerApp.class, "dismissLanguageEnhancementDeletion", "dismissLanguageEnhancementDeletion()V", 0, 23);
                    composer3.a0(objRememberedValue3);
                }
                composer3.p(false);
                E.k1_2.f((G1.a_2) objRememberedValue3, TestTagKt.testTag(T.m_2.a, "language-enhancement-delete-dismiss"), false, null, null, null, ComposableSingletons.dismissDeletionContent, composer3, 805306416, 508);
                return kotlin.Unit.INSTANCE;
            case 3:
                H.p_2 composer4 = (H.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer4.y()) {
                    composer4.M();
                    return kotlin.Unit.INSTANCE;
                }
                composer4.R(5004770);
                VocalizerApp vocalizerApp4 = this.app;
                boolean zChangedInstance4 = composer4.h(vocalizerApp4);
                Object objRememberedValue4 = composer4.H();
                if (zChangedInstance4 || objRememberedValue4 == H.l_2.a) {
                    objRememberedValue4 = new BoundMethodReference(0, vocalizerApp4, VocalizerApp.class, "confirmLanguageEnhancementDownload", "confirmLanguageEnhancementDownload()V", 0, 25);
                    composer4.a0(objRememberedValue4);
                }
                composer4.p(false);
                E.k1_2.f((G1.a_2) objRememberedValue4, TestTagKt.testTag(T.m_2.a, "language-enhancement-download-confirm"), false, null, null, null, ComposableSingletons.confirmDownloadContent, composer4, 805306416, 508);
                return kotlin.Unit.INSTANCE;
            // Reached for 4 and every other value, negatives included, and binds the download
            // dismiss method.
            default:
                H.p_2 composer5 = (H.p_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer5.y()) {
                    composer5.M();
                    return kotlin.Unit.INSTANCE;
                }
                composer5.R(5004770);
                VocalizerApp vocalizerApp5 = this.app;
                boolean zChangedInstance5 = composer5.h(vocalizerApp5);
                Object objRememberedValue5 = composer5.H();
                if (zChangedInstance5 || objRememberedValue5 == H.l_2.a) {
                    objRememberedValue5 = new BoundMethodReference(0, vocalizerApp5, VocalizerApp.class, "dismissLanguageEnhancementDownload", "dismissLanguageEnhancementDownload()V", 0, 26);
                    composer5.a0(objRememberedValue5);
                }
                composer5.p(false);
                E.k1_2.f((G1.a_2) objRememberedValue5, TestTagKt.testTag(T.m_2.a, "language-enhancement-download-dismiss"), false, null, null, null, ComposableSingletons.dismissDownloadContent, composer5, 805306416, 508);
                return kotlin.Unit.INSTANCE;
        }
    }
}
