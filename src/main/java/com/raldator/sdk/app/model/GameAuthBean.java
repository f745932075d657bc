/*
 * Holds a game's icon, name, pinyin name and package name, mapped by fastjson from the game_icon,
 * game_name, game_pinyin and packname keys. Getters and setters carry the same names, so reading
 * and writing JSON use the same keys.
 */
package com.raldator.sdk.app.model;

import com.alibaba.fastjson.annotation.JSONField;

public class GameAuthBean {

    private String icon;
    private String name;
    private String game;
    private String packageName;

    @JSONField(name = "game_icon")
    public String getIcon() {
        return icon;
    }

    @JSONField(name = "game_icon")
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @JSONField(name = "game_name")
    public String getName() {
        return name;
    }

    @JSONField(name = "game_name")
    public void setName(String name) {
        this.name = name;
    }

    @JSONField(name = "game_pinyin")
    public String getGame() {
        return game;
    }

    @JSONField(name = "game_pinyin")
    public void setGame(String game) {
        this.game = game;
    }

    @JSONField(name = "packname")
    public String getPackageName() {
        return packageName;
    }

    @JSONField(name = "packname")
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
