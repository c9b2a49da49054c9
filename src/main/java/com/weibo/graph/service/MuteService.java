package com.weibo.graph.service;

import com.weibo.graph.model.IdUser;
import com.weibo.graph.model.Mute;
import com.weibo.graph.model.Mute.Scope;
import com.weibo.graph.model.Mutes;

import javax.annotation.Nonnull;

/**
 * A user's mutes, one list per scope.
 */
public interface MuteService {

    @Nonnull
    Mutes mutes(@Nonnull IdUser user, @Nonnull Scope scope);

    /**
     * The union of the user's mutes in every scope that {@code scope} accumulates.
     */
    @Nonnull
    Mutes accumulatedMutes(@Nonnull IdUser user, @Nonnull Scope scope);

    boolean isExistingMute(@Nonnull Mute uncertainMute);

    @Nonnull
    Mutes retainExistingMutes(@Nonnull Mutes uncertainMutes);

    boolean addMute(@Nonnull Mute newMute);

    boolean addMutes(@Nonnull Mutes newMutes);

    boolean removeMute(@Nonnull Mute existingMute);

    boolean removeMutes(@Nonnull Mutes existingMutes);
}
