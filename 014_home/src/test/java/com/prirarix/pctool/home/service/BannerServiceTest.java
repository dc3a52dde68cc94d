package com.prirarix.pctool.home.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.pctool.home.CloudStandIn;
import com.prirarix.pctool.home.dto.BannerDto;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The banner list from the stand-in of the cloud server that the setting pctool.base-url points at.
 */
class BannerServiceTest {

    @Test
    void bannerListIsReadFromTheServer() {
        CloudStandIn.reply(200, "[{\"id\":\"7\",\"imgUrl\":\"spring.png\",\"type\":\"1\",\"destinationPageUrl\":\"www.example.org/a\"}]");
        List<BannerDto> banners = new BannerService().getBannerList();
        assertEquals("POST /anno/api/pctool/banner/list", CloudStandIn.requested);
        assertEquals(1, banners.size());
        BannerDto banner = banners.get(0);
        assertEquals("spring.png", banner.getImgUrl());
        assertEquals("1", banner.getType());
        assertEquals("www.example.org/a", banner.getDestinationPageUrl());

        // a server error leaves the home page with no server banners, not an exception
        CloudStandIn.reply(500, "[{\"id\":\"8\"}]");
        assertTrue(new BannerService().getBannerList().isEmpty());
    }
}
