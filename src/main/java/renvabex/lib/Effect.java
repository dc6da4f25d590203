/*
 * Short-lived screen effects sit in the shared effects list. Each tick, updateAll moves every
 * effect by its step and counts its life down, and an effect removes itself once its life drops
 * below zero; renderAll draws the list. The kind field is both the RGB value passed to setColor
 * and the choice of how the effect is drawn. Scrolling text messages wait in textQueue, and only
 * the head of the queue is in effects at first; when the head reaches life 15 it leaves the queue
 * and the next message starts while the old one finishes.
 */
package renvabex.lib;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import renvabex.Common;
import renvabex.MainCanvas;

public final class Effect {
    public static Vector effects = new Vector();
    public static Vector textQueue = new Vector();
    /**
     * Set by the first text effect drawn in a pass and cleared by renderAll, so the strip behind
     * the text is filled once per frame however many messages are visible.
     */
    private static boolean backgroundDrawn = false;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public byte dx;
    public byte dy;
    public int life;
    public int kind;
    public String text;

    public static final Effect create(int x, int y, byte dx, byte dy, int life, int kind) {
        Effect effect = new Effect();
        effect.posX = x;
        effect.posY = y;
        effect.prevX = x;
        effect.prevY = y;
        effect.dx = dx;
        effect.dy = dy;
        effect.life = life;
        effect.kind = kind;
        return effect;
    }

    public static final Effect createText(int x, int y, byte dx, byte dy, int life, int kind, String text) {
        Effect effect = create(x, y, dx, dy, life, kind);
        effect.text = text;
        return effect;
    }

    public static final void addText(String text, int x, int y, int life) {
        // Scroll speed so the text crosses the whole screen within its lifetime
        byte speed = (byte)(-(Common.smallFont.stringWidth(text) + Common.screenWidth) / life - 1);
        // For a 40-pixel text on a 176-pixel screen with life 72, speed is -216/72 - 1 = -4, so
        // the text moves 288 pixels before it ends.
        Effect effect = createText(x, y, speed, (byte)0, life, 65793, text);
        // Later messages wait in the queue; update adds each one to effects when the message
        // before it reaches life 15.
        if (textQueue.isEmpty()) {
            effects.addElement(effect);
        }

        textQueue.addElement(effect);
    }

    public final void update() {
        switch(this.kind) {
        // These streaks keep their last position so render can draw a segment from it to the new
        // one.
        case 16777164:
            this.prevX = this.posX;
            this.prevY = this.posY;
            this.posX += this.dx;
            this.posY += this.dy;
            break;
        default:
            this.posX += this.dx;
            this.posY += this.dy;
        }

        --this.life;
        if (this.kind == 65793 && this.life == 15) {
            textQueue.removeElement(this);
            if (!textQueue.isEmpty()) {
                effects.addElement(textQueue.elementAt(0));
            }
        }

        // An effect created with life L is thus updated L + 1 times: life 4 runs 3, 2, 1, 0, -1
        // and is then removed.
        if (this.life < 0) {
            effects.removeElement(this);
        }

    }

    public final void render(Graphics graphics) {
        graphics.setColor(this.kind);
        switch(this.kind) {
        case 0:
        case 16777215:
            graphics.drawString(this.text, this.posX, this.posY, 33);
            break;
        case 4474111:
        case 12312063:
        case 16729156:
            if (this.text == null) {
                return;
            }

            MainCanvas.drawOutlinedText(graphics, graphics.getColor(), this.text, this.posX, this.posY, 33);
            break;
        case 16777164:
            graphics.drawLine(this.prevX, this.prevY, this.posX, this.posY);
            break;
        case 65793:
            graphics.setFont(Common.smallFont);
            if (!backgroundDrawn) {
                int height = Common.lineHeight;
                // The strip uses the text color with its low 24 bits inverted, spans the screen
                // width and is one line high at the text's y.
                graphics.setColor(16777215 ^ this.kind);
                graphics.fillRect(0, this.posY, Common.screenWidth, height);
                backgroundDrawn = true;
            }

            graphics.setColor(this.kind);
            graphics.drawString(this.text, this.posX, this.posY + 1, 20);
        }

    }

    public static final void renderAll(Graphics graphics) {
        for(Enumeration e = effects.elements(); e.hasMoreElements(); ((Effect)e.nextElement()).render(graphics)) {
        }

        backgroundDrawn = false;
    }

    public static final void updateAll() {
        // By index: an effect that ends removes itself, and the next one moves into its place.
        for(int i = 0; i < effects.size(); ++i) {
            Effect effect = (Effect)effects.elementAt(i);
            effect.update();
            if (effect.life < 0) {
                // An effect promoted by update is appended at the end, so it is also updated in
                // this same pass.
                --i;
            }
        }

    }

    public static final void spawnBurst(int x, int y, int direction) {
        Effect effect;
        switch(direction) {
        case 1:
            // Direction 1 makes three parallel streaks one pixel apart, each moving 4 right and 4
            // down per tick for life 4.
            effect = create(x, y, (byte)4, (byte)4, 4, 16777164);
            effects.addElement(effect);
            effect = create(x + 1, y, (byte)4, (byte)4, 4, 16777164);
            effects.addElement(effect);
            effect = create(x, y + 1, (byte)4, (byte)4, 4, 16777164);
            effects.addElement(effect);
            return;
        case 2:
            // Direction 2 starts 16 pixels to the right and moves left and down, mirroring
            // direction 1; any other direction adds nothing.
            effect = create(x + 16, y, (byte)-4, (byte)4, 4, 16777164);
            effects.addElement(effect);
            effect = create(x + 16 + 1, y, (byte)-4, (byte)4, 4, 16777164);
            effects.addElement(effect);
            effect = create(x + 16, y + 1, (byte)-4, (byte)4, 4, 16777164);
            effects.addElement(effect);
            break;
        default:
            return;
        }

    }
}
