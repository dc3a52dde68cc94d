/*
 * Holds a login and a privileged super login. Each username and password is read from the given
 * URI through URIUtil at construction and can be replaced afterwards through setters, and the
 * class does no checks of its own on these values.
 */
package com.prirarix.pctool.crt.context;

import com.prirarix.pctool.crt.utils.URIUtil;

import java.net.URI;

@SuppressWarnings({"unused", "WeakerAccess"})
public class User {
    private String username;
    private String password;
    private String superPassword;
    private String superUsername;

    public User(URI uri) {
        this.username = URIUtil.getUsername(uri);
        this.password = URIUtil.getPassword(uri);
        this.superUsername = URIUtil.getSuperUsername(uri);
        this.superPassword = URIUtil.getSuperPassword(uri);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSuperPassword() {
        return superPassword;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

    public String getSuperUsername() {
        return superUsername;
    }

    public void setSuperUsername(String superUsername) {
        this.superUsername = superUsername;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
