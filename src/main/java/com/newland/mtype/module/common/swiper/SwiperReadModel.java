package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
    READ_SECOND_TRACK, READ_THIRD_TRACK
}
