/*
 * A mutable 2D float vector: set and aggiungi change it in place, while sottrai returns a new
 * vector.
 */
package com.pellaTia.apptc20.touchimage;

/**
 * Utilità per semplificare le operazioni sui vettori (spostamenti, lunghezze, ecc)
 */
public class Vettore2D {
    private float x;
    private float y;

    public Vettore2D(float x, float y) {
        set(x, y);
    }

    /**
     * A null source gives the zero vector.
     */
    public Vettore2D(Vettore2D copia) {
        if (copia == null) {
            set(0, 0);
        } else {
            set(copia.x, copia.y);
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(Vettore2D punto) {
        if (punto == null) {
            set(0, 0);
        } else {
            this.x = punto.getX();
            this.y = punto.getY();
        }
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean length; for example (3,4) gives 5.
     */
    public float getLength() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public void aggiungi(Vettore2D spostamento) {
        // A null displacement leaves the vector unchanged.
        if (spostamento == null) {
            return;
        }
        x += spostamento.x;
        y += spostamento.y;
    }

    /**
     * Returns minuendo minus sottraendo; neither argument may be null.
     */
    public static Vettore2D sottrai(Vettore2D minuendo, Vettore2D sottraendo) {
        return new Vettore2D(minuendo.getX() - sottraendo.getX(),
                minuendo.getY() - sottraendo.getY());
    }
}
