package com.cylalix.audio.manage;

import com.cylalix.comm.inter.ICommunication;

/**
 * The audio-jack transport.
 */
public interface AudioManageInterface<T, V, D> extends ICommunication<T, V, D> {
}
