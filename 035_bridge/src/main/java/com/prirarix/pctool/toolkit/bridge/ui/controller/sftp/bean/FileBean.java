/*
 * Table row model for one file, either local or on an SFTP server, holding its values in JavaFX
 * properties so list columns can bind to them. Each of the two factories fills all five
 * properties, one from a java.io.File and one from a JSch ls entry, with the type taken from
 * FileType in both cases.
 */
package com.prirarix.pctool.toolkit.bridge.ui.controller.sftp.bean;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;
import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class FileBean implements Serializable{
    /**
     * String properties start as "" and length as 0 until a factory or setter fills them.
     */
    private SimpleStringProperty name = new SimpleStringProperty("");
    private SimpleLongProperty length = new SimpleLongProperty(0);
    private SimpleObjectProperty<FileType> fileType = new SimpleObjectProperty<>();
    private SimpleObjectProperty<LocalDateTime> modifiedDate = new SimpleObjectProperty<>();
    private SimpleStringProperty path = new SimpleStringProperty("");

    public String getName() {
        return name.get();
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public long getLength() {
        return length.get();
    }

    public SimpleLongProperty lengthProperty() {
        return length;
    }

    public void setLength(long length) {
        this.length.set(length);
    }

    public FileType getFileType() {
        return fileType.get();
    }

    public SimpleObjectProperty<FileType> fileTypeProperty() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType.set(fileType);
    }

    public LocalDateTime getModifiedDate() {
        return modifiedDate.get();
    }

    public SimpleObjectProperty<LocalDateTime> modifiedDateProperty() {
        return modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate.set(modifiedDate);
    }

    public String getPath() {
        return path.get();
    }

    public SimpleStringProperty pathProperty() {
        return path;
    }

    public void setPath(String path) {
        this.path.set(path);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileBean{");
        // Each property object is appended as-is, so the text shows each property's own toString
        // form rather than the bare value.
        sb.append("name=").append(name);
        sb.append(", length=").append(length);
        sb.append(", fileType=").append(fileType);
        sb.append(", modifiedDate=").append(modifiedDate);
        sb.append(", path=").append(path);
        sb.append('}');
        return sb.toString();
    }

    /**
     * 返回一个fileBean
     */
    public static FileBean fromFile(File file) {
        FileBean fileBean = new FileBean();
        fileBean.setName(file.getName());
        fileBean.setLength(file.length());
        fileBean.setFileType(FileType.getFileType(file));
        // lastModified is epoch milliseconds read as UTC wall-clock time; for example 0 (what
        // File.lastModified gives when it can't read the time) becomes 1970-01-01T00:00.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC);
        fileBean.setModifiedDate(dateTime); //FIXME: ZoneOffset可能不适用于所有时区
        // Local entries keep the absolute path, in the platform's separator form.
        fileBean.setPath(file.getAbsolutePath());
        return fileBean;
    }

    /**
     * 返回一个FileBean
     * @param parentDir 其父目录
     */
    public static FileBean fromSftpEntry(ChannelSftp.LsEntry entry, String parentDir) {
        FileBean fileBean = new FileBean();
        fileBean.setName(entry.getFilename());
        fileBean.setLength(entry.getAttrs().getSize());
        fileBean.setFileType(FileType.getFileType(entry));
        // SFTP mtime is in seconds, hence ofEpochSecond instead of ofEpochMilli; it is also read
        // as UTC.
        LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(entry.getAttrs().getMTime()), ZoneOffset.UTC);
        fileBean.setModifiedDate(dateTime);
        // The root "/" is turned into "" so the join doesn't double the slash: parent "/" with
        // "etc" gives "/etc", and parent "/home" with "a.txt" gives "/home/a.txt".
        String newParentDir = parentDir.equals("/") ? "" : parentDir;
        fileBean.setPath(newParentDir + "/" + entry.getFilename());
        return fileBean;
    }
}
