/*
 * Runs a banner carousel in JavaFX. setBnnners stacks one ImageView per image in the container
 * pane and sizes each view to follow a separate reference pane. setToggleNodes builds one
 * indicator dot per banner. pre, next and select save the old index in previousIndex, set
 * currentIndex, then call animateSwitchPage. That method shows only the view at currentIndex,
 * selects the matching dot, and uses swapBanner to reset and hide the view being left. Both lists
 * are read with the same index, so they must hold the same number of entries before any navigation
 * call.
 */
package com.prirarix.pctool.home.ui.component;

import com.jfoenix.controls.JFXToggleNode;
import com.prirarix.pctool.home.dto.BannerDto;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.CacheHint;
import javafx.scene.Cursor;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SlideShow {

    private Stage primaryStage;
    /**
     * Views are kept in the order of the image list, so a list position is the banner index used
     * by currentIndex, previousIndex and toggleNodeList.
     */
    private List<ImageView> imageViewList = new ArrayList<>();
    /**
     * This list is indexed like imageViewList, and animateSwitchPage reads it at currentIndex, so
     * it needs at least as many entries as there are images.
     */
    private List<JFXToggleNode> toggleNodeList = new ArrayList<>();

    /**
     * This starts at 0, which matches the first dot that setToggleNodes selects by default.
     */
    private int currentIndex;// 当前上标
    private int previousIndex;// 前一张显示图片
    private static final Interpolator INTERPOLATOR = Interpolator.SPLINE(0.4829, 0.5709, 0.6803, 0.9928);
    private static final Duration DURATION = new Duration(125);
    private Timeline timeline;
    private boolean hasPendingAnimation = false;
    /**
     * Only the width and height of this pane are read; the images are placed in bannerContainer.
     */
    private StackPane bannerReferPane;
    private StackPane bannerContainer;

    private EventHandler<ActionEvent> swipeAnimationEndEventHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent t) {
            swapBanner();
            timeline = null;
            if (hasPendingAnimation) {
                animateSwitchPage();
                hasPendingAnimation = false;
            }
        }
    };

    /**
     * 构造方法
     * 
     * @param bannerReferPane 用于取数据宽高并不显示
     * @param bannerContainer   轮播显示控制
     */
    public SlideShow(StackPane bannerReferPane, StackPane bannerContainer) {
        this.bannerReferPane = bannerReferPane;
        this.bannerContainer = bannerContainer;
    }

    /**
     * 上一个轮播事件事件        
     */
    public int pre() {
        previousIndex = currentIndex;
        // Moves back with wrap-around, so with 3 images index 0 becomes 2.
        currentIndex = currentIndex - 1 == -1 ? imageViewList.size() - 1 : currentIndex - 1;
        // 执行轮播动画
        animateSwitchPage();
        return currentIndex;
    }

    /**
     * 下一个轮播动画事件       
     */
    public int next() {
        previousIndex = currentIndex;
        // Moves forward with wrap-around, so with 3 images index 2 becomes 0.
        currentIndex = currentIndex + 1 == imageViewList.size() ? 0 : currentIndex + 1;
        // 执行轮播动画
        animateSwitchPage();
        return currentIndex;
    }

    /**
     * 选取轮播控件轮播
     */
    public void select(int index) {
        // Indexes past the end are ignored, but a negative index is not checked here and reaches
        // the list lookups in animateSwitchPage.
        if (index > imageViewList.size() - 1) {
            return;
        }
        // Choosing the banner already shown does nothing, so this path never sets previousIndex
        // equal to currentIndex before swapBanner hides the previous view.
        if (index == currentIndex) {
            return;
        }

        previousIndex = currentIndex;
        currentIndex = index;
        // 执行轮播动画
        animateSwitchPage();

    }

    /**
     * 设置image 
     * @param imageList
     */
    public void setBnnners(List<Image> imageList) {

        // Each call adds views and size listeners on top of any earlier ones; nothing is cleared
        // first.
        imageList.forEach((image) -> {
            ImageView imageView = new ImageView(image);
            imageView.setCache(true);
            imageView.setCacheHint(CacheHint.SPEED);

            // The first fit uses the pane's size at call time, and the listeners below keep the
            // fit in step later.
            imageView.setFitWidth(bannerReferPane.getWidth());
            imageView.setFitHeight(bannerReferPane.getHeight());

            bannerReferPane.widthProperty().addListener(event -> {
                imageView.setFitWidth(bannerReferPane.getWidth());
                bannerContainer.computeAreaInScreen();
            });
            bannerReferPane.heightProperty().addListener(event -> {
                imageView.setFitHeight(bannerReferPane.getHeight());
                bannerContainer.computeAreaInScreen();
            });
            imageViewList.add(imageView);
            bannerContainer.getChildren().add(imageView);
            // 撤到最后
            imageView.toBack();
        });
    }

    public void initStyle(List<BannerDto> bannerDtoList) {

        bannerContainer.setCursor(Cursor.HAND);
    }

    /**
     * 设置圆点
     * 
     * @param controlHbox
     */
    public void setToggleNodes(HBox controlHbox, int bannerCount) {
        ToggleGroup toggleGroup = new ToggleGroup();

        for (int i = 0; i < bannerCount; i++) {
            JFXToggleNode node = new JFXToggleNode();
            // Both colors are transparent, so only the SVG graphic shows.
            node.setSelectedColor(Color.TRANSPARENT);
            node.setUnSelectedColor(Color.TRANSPARENT);
            node.setToggleGroup(toggleGroup);
            node.getStyleClass().addAll("toggle-node");
            // The id stores the banner index as text so that the action handler can get it back
            // with parseInt.
            node.setId(i + "");

            SVGPath unSelectSvnPath = new SVGPath();
            unSelectSvnPath.setFill(Paint.valueOf("#F25555"));
            unSelectSvnPath.setContent("M5,0c2.761,0,5,2.239,5,5c0,2.762-2.239,5-5,5S0,7.762,0,5C0,2.239,2.239,0,5,0z");
            node.setGraphic(unSelectSvnPath);

            controlHbox.getChildren().add(node);
            // 选择事件监听
            node.setOnAction(event -> {
                // Clicking a dot that is already selected clears it in the group, so the node is
                // no longer selected and the banner does not move.
                if (node.isSelected()) {
                    select(Integer.parseInt(node.getId()));
                }
            });

            toggleNodeList.add(node);
        }

        // This listener fires for user clicks and for setSelected calls from animateSwitchPage. A
        // null selection (no dot selected) or an unchanged one is ignored.
        toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            if (newValue.equals(oldValue)) {
                return;
            }

            SVGPath selectSvnPath = new SVGPath();
            JFXToggleNode newSelectNode = (JFXToggleNode) newValue;

            if (newSelectNode != null) {
                selectSvnPath.setFill(Paint.valueOf("#F25555"));
                selectSvnPath.setContent(
                        "M50,5c0,2.762-2.238,5-5,5H5c-2.761,0-5-2.238-5-5c0-2.761,2.239-5,5-5h40C47.762,0,50,2.238,50,5z");
            }

            // Every toggle, including the new one, first gets the unselected path. The new one
            // then gets the selected path. A fresh SVGPath is made for each toggle because a
            // JavaFX node can have only one parent.
            toggleGroup.getToggles().forEach(toggle -> {
                JFXToggleNode toggleNode = (JFXToggleNode) toggle;
                SVGPath unSelectSvnPath2 = new SVGPath();
                unSelectSvnPath2.setFill(Paint.valueOf("#F25555"));
                unSelectSvnPath2
                        .setContent("M5,0c2.761,0,5,2.239,5,5c0,2.762-2.239,5-5,5S0,7.762,0,5C0,2.239,2.239,0,5,0z");
                toggleNode.setGraphic(unSelectSvnPath2);
            });

            if (newSelectNode != null) {
                newSelectNode.setGraphic(selectSvnPath);
            }
        });
        // 设置默认选中
        toggleGroup.getToggles().get(0).setSelected(true);

    }

    /**
     * 轮播动画实现
     */
    public void animateSwitchPage() {
        // 显示轮播图上的指示点
        ImageView shownImageView = imageViewList.get(currentIndex);
        // Hides every view except the current one, whatever the stacking order from setBnnners.
        imageViewList.forEach(imageView -> imageView.setVisible(imageView == shownImageView));
        // setSelected does not fire the dot's onAction, so this cannot loop back into select; only
        // the group listener redraws the dots.
        toggleNodeList.get(currentIndex).setSelected(true);

            swapBanner();
        
    }

    /**
     * 图片交换
     */
    private void swapBanner() {
        // 当前image在底部显示
        ImageView currentImageView = imageViewList.get(previousIndex);
        // 下一张image显示在上面
        ImageView nextImageView = imageViewList.get(currentIndex);
        // After the swap, currentImageView is the view at currentIndex (being shown) and
        // nextImageView is the one being left.
        ImageView temp = currentImageView;
        currentImageView = nextImageView;
        nextImageView = temp;

        currentImageView.setTranslateX(0);
        currentImageView.setCache(false);

        nextImageView.setTranslateX(0);
        nextImageView.setCache(false);
        // Only the view at previousIndex is hidden; the new current view keeps the visibility set
        // in animateSwitchPage.
        nextImageView.setVisible(false);
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    public StackPane getBannerContainer() {
        return bannerContainer;
    }

    public void setBannerContainer(StackPane bannerContainer) {
        this.bannerContainer = bannerContainer;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Changing the index here neither updates the display nor touches previousIndex; the next pre,
     * next or select works from this value.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public interface CollectDataCallback<T> {

        public void collectData(T data);
    }

}
