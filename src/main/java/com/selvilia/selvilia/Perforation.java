/*
 * Holds the features measured along one edge area (teeth, holes and perfs as MiniMaxi lists,
 * inconsistency codes and two flags) and turns the hole positions into a gauge counted per 20 mm.
 * Measurement code fills the lists through the setters, which append rather than replace, and may
 * set the imperforate or imperfect flag. getPerforation then picks a result: the IMPERFORATE or
 * IMPERFECT code when no holes or teeth were recorded and that flag is set, otherwise a computed
 * gauge, UNREALISTIC when the gauge falls outside the given range, or 0 when there are too few
 * holes or teeth.
 */
package com.selvilia.selvilia;

import java.util.ArrayList;
import java.util.List;

public class Perforation {

    /**
     * Special values returned by getPerforation in place of a gauge; the negative ones can't clash
     * with a real gauge, which is positive.
     */
    public static final int IMPERFORATE = 0;

    public static final int IMPERFECT = -1;

    public static final int UNREALISTIC = -2;

    private final Area area;

    private final List<MiniMaxi> teeth;

    private final List<MiniMaxi> holes;

    private final List<MiniMaxi> perfs;

    private final List<Integer> inconsistencies;

    private boolean imperforate;

    private boolean imperfect;

    /**
     * All lists start empty and both flags false; the area bounds and edge are handed straight to
     * Area.
     */
    public Perforation(int area_top, int area_bottom, int area_left, int area_right, Area.Edge area_edge) {

        imperforate = false;

        imperfect = false;

        area = new Area(area_top, area_bottom, area_left, area_right, area_edge);

        perfs = new ArrayList<>();

        teeth = new ArrayList<>();

        holes = new ArrayList<>();

        inconsistencies = new ArrayList<>();
    }

    public Perforation() {
        // Builds a placeholder with every bound at -1 and no edge.
        this(-1, -1, -1, -1, null);
    }

    public Area getArea() {
        return area;
    }

    /**
     * Returns the live list, so changes made by the holder are seen by getPerforation.
     */
    public List<MiniMaxi> getTeeth() {
        return teeth;
    }

    /**
     * Appends to the existing list, so calling it twice keeps both batches.
     */
    public void setTeeth(List<MiniMaxi> teeth) {
        this.teeth.addAll(teeth);
    }

    public List<MiniMaxi> getHoles() {
        return holes;
    }

    public void setHoles(List<MiniMaxi> holes) {
        this.holes.addAll(holes);
    }

    public List<MiniMaxi> getPerfs() {
        return perfs;
    }

    public void setPerfs(List<MiniMaxi> perfs) {
        this.perfs.addAll(perfs);
    }

    public List<Integer> getInconsistencies() {
        return inconsistencies;
    }

    public void setInconsistencies(List<Integer> inconsistencies) {
        this.inconsistencies.addAll(inconsistencies);
    }

    public void setImperforate() {
        this.imperforate = true;
    }

    public void setImperfect() {
        this.imperfect = true;
    }

    /**
     * Gauge example: 11 holes at positions 100 to 600 give 499 pixels; with 1000 pixels per 50 mm
     * that is 24.95 mm, and 20 / 24.95 * 10 gaps is about 8.02, which is kept when the range is 5
     * to 15.
     */
    public float getPerforation(int pixels_per_reference, float reference_size, int perforation_minimum, int perforation_maximum) {
        float p;
        // The flags only matter when both lists are empty; once any hole or tooth was recorded, a
        // set flag is ignored.
        if (holes.size() == 0 && teeth.size() == 0 && imperforate) {
            p = IMPERFORATE;
        } else if (holes.size() == 0 && teeth.size() == 0 && imperfect){
            p = IMPERFECT;
        } else {
            p = 0;
            // More than five of each is needed before a gauge is computed; with fewer, p stays 0.
            if (holes.size() > 5 && teeth.size() > 5) {
                // Span from the first to the last hole, which assumes the list is in position
                // order; the count of gaps is holes.size() - 1.
                int holes_size_in_pixels = (int) (holes.get(holes.size() - 1).getPosition() - holes.get(0).getPosition()) - 1;
                float holes_size = holes_size_in_pixels * reference_size / pixels_per_reference;
                // Number of holes per 20 mm
                p = 20.0F / holes_size * (holes.size() - 1);
                if (p < perforation_minimum || p > perforation_maximum) {
                    p = UNREALISTIC;
                }
            }
        }
        return p;
    }

}
