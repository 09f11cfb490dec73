/*
 * Renders one row of a lazy album list as a text button, taking the album by position from the
 * shared list. The row is rebuilt only when its scope or index changed; otherwise the previous
 * output is kept. On a rebuild, the click handler is cached in the composer and built from
 * onOpenAlbum, the album and chooseAlbumState. The button's content comes from AlbumLabelContent
 * for that album, wrapped as a remembered composable lambda.
 */
package com.obrotia.app;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class AlbumsTextItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<AlbumSummary> items;
    private final Function1<? super AlbumSummary, Unit> onOpenAlbum;
    /**
     * This state object is handed to each click handler but is not part of the cache check, so a
     * cached handler keeps the instance it was built with.
     */
    private final MutableState chooseAlbumState;

    public AlbumsTextItemContent(List<AlbumSummary> items, Function1<? super AlbumSummary, Unit> onOpenAlbum,
            MutableState chooseAlbumState) {
        this.items = items;
        this.onOpenAlbum = onOpenAlbum;
        this.chooseAlbumState = chooseAlbumState;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // Unset bits under mask 6 mean the scope's status must be asked of the composer, giving 4
        // when changed and 2 when not. The index works the same way under mask 0x30, with 32 and
        // 16.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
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
            // The index is read straight from items, so the list must still have that position.
            AlbumSummary album = items.get(index);
            composer.startReplaceGroup(-1621499483);
            ComposerKt.sourceInformation(composer,
                    "CN(album)*214@7267L46,214@7315L21,214@7246L90:LegacyComposeActivity.kt#26nv0i");
            ComposerKt.sourceInformationMarkerStart(composer, 1056072850,
                    "CC(remember):LegacyComposeActivity.kt#9igjgp");
            // Both changed calls run because | does not short-circuit; each call stores its
            // argument for the next comparison.
            boolean invalid = composer.changed(onOpenAlbum) | composer.changed(album);
            Object onClickHandler = composer.rememberedValue();
            // An empty slot means nothing is cached yet, so a handler is built even when no input
            // was reported changed.
            if (invalid || onClickHandler == Composer.Companion.getEmpty()) {
                onClickHandler = new AlbumOpenAction(onOpenAlbum, album, chooseAlbumState);
                composer.updateRememberedValue(onClickHandler);
            }
            Function0<Unit> albumOpenAction = (Function0<Unit>) onClickHandler;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The cached handler is the onClick argument. The label lambda is remembered under a
            // fixed key, so recompositions reuse the same lambda instance.
            ButtonKt.TextButton(
                    albumOpenAction,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(
                            -1850907807,
                            true,
                            new AlbumLabelContent(album),
                            composer,
                            54
                    ),
                    composer,
                    805306368,
                    510
            );
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
