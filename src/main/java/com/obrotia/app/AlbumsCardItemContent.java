/*
 * Renders one row of a lazy album list as an album card, taking the album by position from the
 * shared list. Each call compares the row scope and index with the previous composition, then
 * either rebuilds the row or keeps the old output. On a rebuild, the click handler that hands the
 * album to onOpenAlbum is cached in the composer and is recreated only when the callback or the
 * album differs.
 */
package com.obrotia.app;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class AlbumsCardItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<AlbumSummary> items;
    private final Function1<? super AlbumSummary, Unit> onOpenAlbum;

    public AlbumsCardItemContent(List<AlbumSummary> items, Function1<? super AlbumSummary, Unit> onOpenAlbum) {
        this.items = items;
        this.onOpenAlbum = onOpenAlbum;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // When the caller left the bits under mask 6 unset, the scope's status is unknown, so the
        // composer is asked: 4 marks it changed and 2 unchanged. The index uses the mask 0x30 in
        // the same way, giving 32 or 16.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Recompose only when the scope or index changed, or skipping is not possible.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index is used as given, so items must still hold an entry at that position or
            // get throws.
            AlbumSummary album = items.get(index);
            composer.startReplaceGroup(1552083129);
            ComposerKt.sourceInformation(composer,
                    "CN(album)*280@9055L61,278@8987L143:LegacyComposeActivity.kt#26nv0i");
            ComposerKt.sourceInformationMarkerStart(composer, 465711288,
                    "CC(remember):LegacyComposeActivity.kt#9igjgp");
            // The | operator, unlike ||, runs both changed calls every time, so each argument is
            // stored for the next comparison.
            boolean invalid = composer.changed(onOpenAlbum) | composer.changed(album);
            Object onClickHandler = composer.rememberedValue();
            if (invalid || onClickHandler == Composer.Companion.getEmpty()) {
                onClickHandler = new AlbumCardOpenAction(onOpenAlbum, album);
                composer.updateRememberedValue(onClickHandler);
            }
            Function0<Unit> albumCardOpenAction = (Function0<Unit>) onClickHandler;
            ComposerKt.sourceInformationMarkerEnd(composer);
            LegacyComposeActivityKt.AlbumCard(album, albumCardOpenAction, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // Nothing relevant changed, so the row produced by the previous composition is kept.
        composer.skipToGroupEnd();
    }
}
