/*
 * Fetches the banner list from the server as JSON and prepares the local images for it. For each
 * named image file, a local copy in the image directory is checked first and downloaded only when
 * it is missing. Each available file is loaded into a JavaFX Image. getImageData changes both
 * lists it is given: it removes banners whose image cannot be used and appends the loaded images.
 * Afterwards, every file in the image directory that no checked banner names is deleted.
 */
package com.prirarix.pctool.home.service;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.prirarix.pctool.common.exception.PctoolException;
import com.prirarix.pctool.common.util.io.FileUtils;
import com.prirarix.pctool.common.util.misc.CommonProperties;
import com.prirarix.pctool.home.dto.BannerDto;
import com.prirarix.pctool.crt.utils.MultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.image.Image;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
public class BannerService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BannerService.class);

    /**
     * 获取banner列表
     */
    public List<BannerDto> getBannerList() throws PctoolException {

        List<BannerDto> bannerList = new ArrayList<>();
        try {
            String url = CommonProperties.BASE_URL + CommonProperties.PCTOOL_API_PREFIX + "banner/list";
            MultipartRequest multipart = new MultipartRequest(url, Charsets.UTF_8.name());
            // Sends the request to the banner list endpoint; the reply is read as a JSON array of
            // BannerDto.
            String respons = multipart.finish();

            Gson gson = new Gson();
            bannerList = gson.fromJson(respons, new TypeToken<List<BannerDto>>() {}.getType());
        } catch (Exception e) {
            LOGGER.error("从服务器下载banner列表失败！！");
        }
        return bannerList;

    }


    /**
     * 获取图片
     */
    public void getImageData(List<BannerDto> bannerList, List<Image> imageList) {
        // 保存当前服务器文件名
        List<String> nameList = new ArrayList<>();
        Iterator<BannerDto> iterator = bannerList.iterator();
        while (iterator.hasNext()) {
            BannerDto banner = iterator.next();
            String fileName = banner.getImgUrl();
            if (StringUtils.isNotBlank(fileName)) {
                // Rejects names that would leave the image directory or point into a subfolder,
                // such as "../a.png", and drops that banner.
                if (!isInImageDir(fileName)) {
                    LOGGER.error("banner图片文件名无效，【id=" + banner.getId() + "】");
                    iterator.remove();
                    continue;
                }
                nameList.add(fileName);
                // The path is joined with a backslash, which matches Windows separators.
                File file = new File(FileUtils.imageDir + "\\" + fileName);
                // 本地文件如果已存在，不去重复获取
                boolean suc = file.exists();
                if (!suc) {
                    // A missing file is fetched from the download endpoint, and suc then reports
                    // whether that download worked.
                    String url = CommonProperties.BASE_URL + CommonProperties.PCTOOL_API_PREFIX + "banner/download/" + fileName;
                    suc = FileUtils.downloadFile(url, fileName, FileUtils.imageDir);
                }
                    if (suc) {
                        try {
                            InputStream inputStream = new FileInputStream(new File(FileUtils.imageDir + "\\" + fileName));
                            imageList.add(new Image(inputStream));
                        } catch (Exception e) {
                            LOGGER.error("下载banner图片失败，【id=" + banner.getId() + "】：", e);
                            // 下载失败后移除此banner
                            iterator.remove();
                        }

                    } else {
                        // The download failed, so the banner is dropped and no image is added for
                        // it.
                        iterator.remove();
                    }
            }
        }
        // 删除其他文件
        deleteOtherFile(nameList);
    }

    /**
     * 判断文件是否直接位于图片目录下
     */
    private boolean isInImageDir(String fileName) {
        try {
            // Canonical paths resolve "." and "..". With base C:\img, "a.png" has parent C:\img
            // and passes, while "sub\a.png" has parent C:\img\sub and fails.
            File base = FileUtils.imageDir.getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    /**
     * 删除不需要的文件
     */
    private void deleteOtherFile(List<String> nameList) {
        File[] files = FileUtils.imageDir.listFiles();
        for (File f : files) {
            // Keeps the directory in step with the current banners by deleting any entry whose
            // name is not listed.
            if (!nameList.contains(f.getName())) {
                f.delete();
            }
        }
    }
}
