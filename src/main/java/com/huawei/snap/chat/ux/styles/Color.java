/*
 * Holds an RGBA color, read either from the JSON keys r, g, b and a or from a JSONObject with the
 * keys red, green, blue and alpha. It renders the color as a hex string for prompts and as ('hex')
 * for code.
 */
package com.huawei.snap.chat.ux.styles;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 设计稿pixso颜色类
 */
public class Color extends StyleFactory {
    /**
     * Overrides the inherited name through getName and setName, defaulting to color.
     */
    private String name = "color";
    @JsonProperty("r")
    private int red = 0;
    @JsonProperty("g")
    private int green = 0;
    @JsonProperty("b")
    private int blue = 0;
    @JsonProperty("a")
    private int alpha = 0;

    public Color() {
        super();
    }

    /**
     * Each of the four values must be an Integer for the cast to int to succeed.
     */
    public Color(JSONObject fill) {
        super();
        this.red = (int) fill.get("red");
        this.green = (int) fill.get("green");
        this.blue = (int) fill.get("blue");
        this.alpha = (int) fill.get("alpha");
    }

    @Override
    protected String getPrompt() {
        return getColor2Hex();
    }

    @Override
    protected String getCode() {
        return "('" + getColor2Hex() + "')";
    }

    @Override
    public boolean isAvailable() {
        // A color with all four channels at zero counts as unavailable; any nonzero channel makes
        // it available.
        return red + blue + green + alpha > 0;
    }

    private String getHexColor() {
        return String.format("#%02X%02X%02X", this.red, this.green, this.blue);
    }

    private String rgb2Hex() {
        return String.format("#%02X%02X%02X%02X", this.alpha, this.red, this.green, this.blue);
    }

    /**
     * An alpha of 0 gives six digits; otherwise alpha comes first. For example, r 255, g 0, b 16
     * gives #FF0010 at alpha 0 and #80FF0010 at alpha 128.
     */
    public String getColor2Hex() {
        if (alpha == 0) {
            return getHexColor();
        }
        return rgb2Hex();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("r")
    public void setRed(int red) {
        this.red = red;
    }

    @JsonProperty("g")
    public void setGreen(int green) {
        this.green = green;
    }

    @JsonProperty("b")
    public void setBlue(int blue) {
        this.blue = blue;
    }

    @JsonProperty("a")
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }
}
