package com.ixrivik.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One transport mode of the planner's selector: its label, icon, agency id and code. An option is
 * selected while it holds a colour; setColor on a selected option clears it, so a tap toggles.
 */
public class TransportOption implements Serializable {
    private final String name;
    private final int iconRes;
    private final String agencyId;
    private String code;
    private int color;
    private boolean selected;

    public TransportOption(String name, int iconRes, String agencyId) {
        this.name = name;
        this.iconRes = iconRes;
        this.agencyId = agencyId;
        this.code = agencyId;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getAgencyId() {
        return agencyId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getColor() {
        return color;
    }

    /** Selects the option with the colour, or deselects it when it was selected. */
    public void setColor(int color) {
        if (selected) {
            clearColor();
        } else {
            this.color = color;
            selected = true;
        }
    }

    public void clearColor() {
        color = 0;
        selected = false;
    }

    public boolean isSelected() {
        return selected;
    }

    /** The option with the code, or null when none has it. */
    public static TransportOption findByCode(ArrayList<TransportOption> options, String code) {
        for (TransportOption option : options) {
            if (code.equals(option.getCode())) {
                return option;
            }
        }
        return null;
    }
}
