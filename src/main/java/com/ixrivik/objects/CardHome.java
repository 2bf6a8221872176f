package com.ixrivik.objects;

import android.graphics.drawable.Drawable;

/**
 * Class to represent a general card for the home feed.
 */
public class CardHome {
    private Drawable imgCard;
    private String title;
    /**
     * idSection and position are not set by the constructor, so they stay 0 until their setters
     * are called.
     */
    private int idSection;
    private int position;

    /**
     * Constructor class.
     *
     * @param imgCard Image to the specific card.
     * @param title   The name the card.
     */
    public CardHome(Drawable imgCard, String title) {
        this.imgCard = imgCard;
        this.title = title;
    }

    public Drawable getImgCard() {
        return imgCard;
    }

    public void setImgCard(Drawable imgCard) {
        this.imgCard = imgCard;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIdSection() {
        return idSection;
    }

    public void setIdSection(int idSection) {
        this.idSection = idSection;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
