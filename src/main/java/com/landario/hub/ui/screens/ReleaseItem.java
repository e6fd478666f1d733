/*
 * Renders one lazy-list entry: it fetches the ReleaseMetadata at the given index, reads the
 * download and install states, and passes them to ReleaseCard with four click callbacks. Each
 * callback is cached in its own remember group and rebuilt only when its keys change or its slot
 * is empty. The whole body is skipped when scope and index are reported unchanged and the composer
 * allows skipping.
 */
package com.landario.hub.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;

import com.landario.hub.download.DownloadState;
import com.landario.hub.download.DownloadViewModel;
import com.landario.hub.download.InstallState;
import com.landario.hub.download.ReleaseMetadata;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

// Item content of the release list: shows a ReleaseCard with remembered click actions
public final class ReleaseItem implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final DownloadViewModel downloadViewModel;
    /**
     * Held as State objects so values are read fresh, including by the install callback at click
     * time.
     */
    private final State<DownloadState> downloadState;
    private final State<InstallState> installState;

    public ReleaseItem(List<?> items, DownloadViewModel downloadViewModel, State<DownloadState> downloadState,
            State<InstallState> installState) {
        this.items = items;
        this.downloadViewModel = downloadViewModel;
        this.downloadState = downloadState;
        this.installState = installState;
    }

    @Override
    public Unit invoke(LazyItemScope itemScope, Integer index, Composer composer, Integer changed) {
        invoke(itemScope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // If the caller's 0xe bits say nothing about itemScope, the composer compares it: 4 means
        // changed, 2 means equal.
        if ((changed & 0xe) == 0) {
            dirty |= composer.changed(itemScope) ? 4 : 2;
        }
        // Same for index in the 0x70 bits: 32 when changed, 16 when equal.
        if ((changed & 0x70) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skipping needs dirty & 0x2db == 146 (2 + 16 + 128): both unchanged marks, bit 128 from
        // the caller, and no 1, 8, 64 or 512 bit.
        if ((dirty & 0x2db) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)");
            }
            // An index outside items throws, and a non-ReleaseMetadata element fails the cast.
            ReleaseMetadata release = (ReleaseMetadata) items.get(index);
            // Keeps only the itemScope bits; the release key checks and ReleaseCard's flags derive
            // from it.
            int itemDirty = dirty & 0xe;
            composer.startReplaceableGroup(1208247654);
            ComposerKt.sourceInformation(composer,
                    "C*174@6440L203,180@6677L87,183@6799L266,189@7098L99,170@6266L945:DownloadDemoScreen.kt#xl4gwz");
            DownloadState currentDownloadState = downloadState.getValue();
            InstallState currentInstallState = installState.getValue();

            // Using | instead of || makes every key comparison run on every pass.
            composer.startReplaceableGroup(-1633490746);
            ComposerKt.sourceInformation(composer, "CC(remember):DownloadDemoScreen.kt#9igjgp");
            // itemDirty has no 0x70 bits, so 0 ^ 0x30 gives 48 > 32 and release is always compared
            // by instance; (itemDirty & 0x30) == 32 is always false.
            boolean downloadKeysChanged = composer.changedInstance(downloadViewModel)
                    | ((itemDirty & 0x70 ^ 0x30) > 32 && composer.changedInstance(release) || (itemDirty & 0x30) == 32);
            Object onDownloadClick = composer.rememberedValue();
            // Empty marks a never-filled slot, so the first composition always creates the
            // callback.
            if (downloadKeysChanged || onDownloadClick == Composer.Companion.getEmpty()) {
                onDownloadClick = new StartDownloadAction(downloadViewModel, release);
                composer.updateRememberedValue(onDownloadClick);
            }
            composer.endReplaceableGroup();

            composer.startReplaceableGroup(-1633490746);
            ComposerKt.sourceInformation(composer, "CC(remember):DownloadDemoScreen.kt#9igjgp");
            boolean cancelKeysChanged = composer.changedInstance(downloadViewModel)
                    | ((itemDirty & 0x70 ^ 0x30) > 32 && composer.changedInstance(release) || (itemDirty & 0x30) == 32);
            Object onCancelClick = composer.rememberedValue();
            if (cancelKeysChanged || onCancelClick == Composer.Companion.getEmpty()) {
                onCancelClick = new CancelDownloadAction(downloadViewModel, release);
                composer.updateRememberedValue(onCancelClick);
            }
            composer.endReplaceableGroup();

            composer.startReplaceableGroup(-1633490746);
            ComposerKt.sourceInformation(composer, "CC(remember):DownloadDemoScreen.kt#9igjgp");
            // Keyed on the State holder, not its value, so this callback survives state changes
            // and checks ReadyToInstall when clicked.
            boolean installKeysChanged = composer.changed(downloadState)
                    | composer.changedInstance(downloadViewModel);
            Object onInstallClick = composer.rememberedValue();
            if (installKeysChanged || onInstallClick == Composer.Companion.getEmpty()) {
                onInstallClick = new InstallApkAction(downloadViewModel, downloadState);
                composer.updateRememberedValue(onInstallClick);
            }
            composer.endReplaceableGroup();

            composer.startReplaceableGroup(-1633490746);
            ComposerKt.sourceInformation(composer, "CC(remember):DownloadDemoScreen.kt#9igjgp");
            boolean retryKeysChanged = composer.changedInstance(downloadViewModel)
                    | ((itemDirty & 0x70 ^ 0x30) > 32 && composer.changedInstance(release) || (itemDirty & 0x30) == 32);
            Object onRetryClick = composer.rememberedValue();
            if (retryKeysChanged || onRetryClick == Composer.Companion.getEmpty()) {
                onRetryClick = new RetryDownloadAction(downloadViewModel, release);
                composer.updateRememberedValue(onRetryClick);
            }
            composer.endReplaceableGroup();

            // itemDirty >> 3 is at most 1 here, so & 0xe leaves 0 and only ReleaseMetadata.$stable
            // is passed; the casts hold because each action is a () -> Unit.
            DownloadDemoScreenKt.ReleaseCard(release, currentDownloadState, currentInstallState,
                    (Function0) onDownloadClick, (Function0) onCancelClick, (Function0) onInstallClick,
                    (Function0) onRetryClick, composer, ReleaseMetadata.$stable | itemDirty >> 3 & 0xe);
            // Closes the item group opened before the state reads.
            composer.endReplaceableGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
