package com.prirarix.pctool.basic.dto;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * 登录用户的界面模型（用户名、头像、名字颜色等绑定到顶部菜单与用户信息页）；未登录时 id 为空
 */
public class UserVo {

    private final StringProperty id = new SimpleStringProperty();

    private final StringProperty userId = new SimpleStringProperty();

    private final StringProperty userName = new SimpleStringProperty();

    private final StringProperty userType = new SimpleStringProperty();

    private final StringProperty email = new SimpleStringProperty();

    private final StringProperty mobilephone = new SimpleStringProperty();

    private final ObjectProperty<Image> image = new SimpleObjectProperty<>();

    private final ObjectProperty<Color> userBtnColor = new SimpleObjectProperty<>();

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public StringProperty idProperty() {
        return id;
    }

    public String getUserId() {
        return userId.get();
    }

    public void setUserId(String userId) {
        this.userId.set(userId);
    }

    public StringProperty userIdProperty() {
        return userId;
    }

    public String getUserName() {
        return userName.get();
    }

    public void setUserName(String userName) {
        this.userName.set(userName);
    }

    public StringProperty userNameProperty() {
        return userName;
    }

    public String getUserType() {
        return userType.get();
    }

    public void setUserType(String userType) {
        this.userType.set(userType);
    }

    public StringProperty userTypeProperty() {
        return userType;
    }

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String email) {
        this.email.set(email);
    }

    public StringProperty emailProperty() {
        return email;
    }

    public String getMobilephone() {
        return mobilephone.get();
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone.set(mobilephone);
    }

    public StringProperty mobilephoneProperty() {
        return mobilephone;
    }

    public Image getImage() {
        return image.get();
    }

    public void setImage(Image image) {
        this.image.set(image);
    }

    public ObjectProperty<Image> imageProperty() {
        return image;
    }

    public Color getUserBtnColor() {
        return userBtnColor.get();
    }

    public void setUserBtnColor(Color userBtnColor) {
        this.userBtnColor.set(userBtnColor);
    }

    public ObjectProperty<Color> userBtnColorProperty() {
        return userBtnColor;
    }
}
