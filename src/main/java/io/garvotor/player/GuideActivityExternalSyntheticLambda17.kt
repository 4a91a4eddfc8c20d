package io.garvotor.player

import java.util.ArrayList

class GuideActivityExternalSyntheticLambda17(
    val playlists: List<Playlist>,
    val activity: GuideActivity,
    val favorites: ArrayList<Favorite>,
    val hidden: ArrayList<Hidden>,
    val recent: ArrayList<Watch.Item>,
    val selected: ArrayList<Watch.Item>
) : Function2<Any?, Any?, Any?> {
    override fun invoke(playlist: Any?, channel: Any?): Any? {
        // Both arguments must be non-null, a Playlist then an Xtream.Channel, or the casts throw.
        return GuideActivity.`onChannelPicked$lambda$17`(playlists, activity, favorites, hidden, recent, selected, playlist as Playlist, channel as Xtream.Channel)
    }
}
