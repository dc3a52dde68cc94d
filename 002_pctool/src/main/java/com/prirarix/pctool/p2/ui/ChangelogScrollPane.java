/*
 * Scroll pane that lists changelog items, each as a bold version-and-date title followed by its
 * indented change lines. When both versions are given, the items are first narrowed to the
 * inclusive range from current to latest, and titles of matching versions get a current or latest
 * marker. When either version is null, all items are shown without markers. Marker matching
 * ignores qualifiers, while the range test uses full Version ordering.
 */
package com.prirarix.pctool.p2.ui;

import com.prirarix.pctool.p2.entity.Changelog;
import com.prirarix.pctool.p2.entity.ChangelogItem;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.osgi.framework.Version;

/**
 * 变更历史页面.
 * 
 *
 */
public class ChangelogScrollPane extends ScrollPane {

    public ChangelogScrollPane(Changelog changelog, Version currentVersion, Version latestVersion) {
        Changelog newChangelog = changelog;
        // Both versions are required; with only one given, the full changelog is shown.
        if (currentVersion != null && latestVersion != null) {
            newChangelog = filter(changelog, currentVersion, latestVersion);
        }

        VBox changelogPane = new VBox();
        changelogPane.setStyle("-fx-spacing: 20;-fx-font-size: 14;");

        // Items keep the order of the source list; nothing is sorted here.
        for (ChangelogItem changelogItem : newChangelog.getChangelogItems()) {
            VBox changelogItemPane = new VBox();
            changelogItemPane.setStyle("-fx-spacing: 10;");
            changelogPane.getChildren().add(changelogItemPane);

            HBox titlePane = new HBox();
            titlePane.setStyle("-fx-font-weight: bold;-fx-text-fill: #666;");
            changelogItemPane.getChildren().addAll(titlePane);

            Label lblVersion = new Label(new StringBuilder("[").append(changelogItem.getVersion().toString()).append("] ").toString());
            titlePane.getChildren().add(lblVersion);

            Label lblDate = new Label(changelogItem.getDate().toString());
            titlePane.getChildren().add(lblDate);

            if (currentVersion != null && latestVersion != null) {
                String markInfo = null;
                // The current version is tested first, so when current and latest share major,
                // minor and micro, only the current marker appears.
                if (isEqual(changelogItem.getVersion(), currentVersion)) {
                    markInfo = " (当前版本)";
                } else if (isEqual(changelogItem.getVersion(), latestVersion)) {
                    markInfo = "  (最新版本)";
                }

                if (markInfo != null) {
                    Label lblInfo = new Label(markInfo);
                    titlePane.getChildren().add(lblInfo);
                }
            }

            VBox changeItemPane = new VBox();
            changelogItemPane.getChildren().add(changeItemPane);
            for (String changeItem : changelogItem.getChangeItems()) {
                Label lblchangeItem = new Label(new StringBuilder("  - ").append(changeItem).toString());
                changeItemPane.getChildren().add(lblchangeItem);
                lblchangeItem.setStyle("-fx-pref-width: 390;-fx-text-fill: #666;");
            }
        }

        setContent(changelogPane);
    }


    private boolean isEqual(Version version1, Version version2) {
        // Compares only major, minor and micro, so 1.2.0.a and 1.2.0.b count as equal here, unlike
        // with Version.equals.
        if (version1.getMajor() == version2.getMajor() && version1.getMinor() == version2.getMinor() && version1.getMicro() == version2.getMicro()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 过滤所需范围内的变更历史信息.
     * 
     * @param changelog 变更历史的所有信息.
     * @param currentVersion 开始版本.
     * @param latestVersion 结束版本.
     */
    private Changelog filter(Changelog changelog, Version currentVersion, Version latestVersion) {
        List<ChangelogItem> resultList = changelog.getChangelogItems().stream().filter(p -> {
            // Both bounds are inclusive: with current 1.1.0 and latest 1.3.0, items 1.1.0, 1.2.5
            // and 1.3.0 are kept, while 1.0.9 and 1.4.0 are dropped. compareTo also orders
            // qualifiers, so 1.3.0.x sorts after 1.3.0 and is dropped.
            if (p.getVersion().compareTo(currentVersion) >= 0 && p.getVersion().compareTo(latestVersion) <= 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // A new Changelog is built so the caller's object and its list stay unchanged.
        Changelog newChangelog = new Changelog();
        newChangelog.setOverview(changelog.getOverview());
        newChangelog.setChangelogItems(resultList);
        return newChangelog;
    }
}
