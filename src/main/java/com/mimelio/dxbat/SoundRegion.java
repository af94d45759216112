package com.mimelio.dxbat;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Polygon built from parsed vertices, with a bounding box for quick rejection and optional volume
 * groups keyed by track index.
 */
public class SoundRegion {
    /**
     * Bounding box of all vertices; the first vertex sets all four bounds.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    AuscultationSite surfaceType = AuscultationSite.NONE;

    BodySite reflectorType = BodySite.NONE;
    int data = 0;
    int type = 0;

    ArrayList<MediaCue> groups = null;
    /**
     * Indexed by Posture ordinal; each entry is the OR of the enabled flags of every added
     * pattern.
     */
    private boolean[] enabledPostures = new boolean[Posture.getCount()];

    String name = "";
    private ArrayList<PolarPoint> vertices = new ArrayList<>();

    SoundRegion()
    {}

    ///#region Static Methods
    static SoundRegion parse(String filename, String regionName, ArrayList<BreathEvent> breathEvents)
    {
        // An empty file yields null. A non-numeric value makes parseInt throw
        // NumberFormatException out of this method.
        String lines[] = DataFiles.readLines(filename);

        SoundRegion region = null;

        if(lines.length > 0)
        {
            region = new SoundRegion();
            region.name = regionName;

            for (int i = 0; i < lines.length; i++)
            {
                int pos = lines[i].indexOf("=");
                // Lines with no '=' or with an empty key are skipped. The value keeps any later
                // '=' characters.
                if(pos > 0)
                {
                    String key = lines[i].substring(0, pos);
                    String value = lines[i].substring(pos + 1);

                    //#region switch(key)
                    switch (key)
                    {
                        case "surface":
                            region.surfaceType = AuscultationSite.fromIndex(Integer.parseInt(value));
                            break;

                        case "type":
                            region.type = Integer.parseInt(value);
                            // A nonzero type drops the whole surface at once, so any lines after
                            // it are never read.
                            if(region.type != 0) {
                                return null;
                            }
                            break;

                        case "reflector":
                            region.reflectorType = BodySite.forIndex(Integer.parseInt(value));
                            break;

                        case "data":
                            region.data = Integer.parseInt(value);
                            break;

                        case "volumePoint":
                            VolumePoint pat = VolumePoint.parse(value);
                            if(pat != null)
                                region.addPoint(pat, breathEvents.get(pat.trackIndex));
                            break;

                        case "vertex":
                            PolarPoint p = PolarPoint.fromString(value);
                            if(p != null) {
                                region.addVertex(p);
                            }
                            break;

                        default:
                            break;
                    }
                    //#endregion
                }
            }

            // Runs after every line is read, because the arrays it builds are sized from the final
            // vertex count.
            region.buildTriangles();
        }

        return region;
    }

    /**
     * The int cast truncates: (0,0) to (1,1) gives 1, not 1.414.
     */
    static int distance(PolarPoint p1, PolarPoint p2) {
        return (int) Math.sqrt(Math.pow(p2.getX() - p1.getX(),2) + Math.pow(p2.getY() - p1.getY(),2));
    }

    // Winding number inclusion test: true if point t lies inside polygon v
    static boolean containsPoint(Point t, Point[] v)
    {
        int cn = 0;

        int nv = 0;
        // loop through all edges of the polygon
        for (int i=0; i < v.length; i++) { // edge from V[i] to V[i+1]
            nv++;
            if (nv >= v.length)
                nv = 0;
            if (v[i].y <= t.y) {
                if ((v[nv].y > t.y) && isLeft(v[i], v[nv], t)) { // an upward crossing, t left of edge
                    ++cn; // have a valid up intersect
                }
            }
            else if ((v[nv].y <= t.y) && !isLeft(v[i], v[nv], t)) { // a downward crossing, t right of edge
                cn--; // have a valid down intersect
            }
        }

        return (cn != 0);
    }

    // isLeft(): tests if a point is left of an infinite line.
    //    Input:  three points P0, P1, and P2
    //    Return: true if P2 is left of the line through P0 and P1
    static boolean isLeft(Point P0, Point P1, Point P2)
    {
        // A collinear P2 gives 0 and so returns false. Example: P0(0,0), P1(1,0), P2(0,1) gives
        // 1*1 - 0*0 = 1, so true.
        return ( (P1.x - P0.x) * (P2.y - P0.y)
                - (P2.x - P0.x) * (P1.y - P0.y) ) > 0;
    }

    static double squaredDistance(float x1, float y1, float x2, float y2) {
        return Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2);
    }

    static double squaredDistance(Point p1, Point p2) {
        return squaredDistance(p1.x, p1.y, p2.x, p2.y);
    }

    static float distanceToSegment(Point p, Point p1, Point p2) {
        double result = 0;

        // Return minimum distance between line segment p1p2 and point p
        double l2 = squaredDistance(p1,p2);  // i.e. |p2-p1|^2 -  avoid a sqrt
        if (l2 == 0.0) {
            result = squaredDistance(p,p1);   // p1 == p2 case

        } else {
            // Consider the line extending the segment, parameterized as p1 + t (p2 - p1).
            // We find projection of point p onto the line.
            // It falls where t = [(p-p1) . (p2-p1)] / |p2-p1|^2
            // We clamp t from [0,1] to handle points outside the segment p1p2.
            double t = Math.max(0.0, Math.min(1.0, ((p.x - p1.x) * (p2.x - p1.x) + (p.y - p1.y) * (p2.y - p1.y)) / l2));
            float projectionX = (float)(p1.x + t * (p2.x - p1.x));  // Projection falls on the segment
            float projectionY = (float)(p1.y + t * (p2.y - p1.y));
            result =  squaredDistance(p.x,p.y, projectionX, projectionY);
        }

        return (float)Math.sqrt(result);
    }
    //#endregion

    ///#region Private Methods
    private boolean isEnabled(Posture posture)
    {
        // The ANY flag enables the surface for every posture.
        return (enabledPostures[Posture.ANY.ordinal()]) || enabledPostures[posture.ordinal()];
    }
    //#endregion

    ///#region Package Methods
    void addVertex(PolarPoint point) {
        if(vertices.size() == 0) {
            maxX = minX = point.getX();
            maxY = minY = point.getY();
        }
        else {
            // The else-if is enough because minX <= maxX always holds once the first vertex is
            // stored.
            if (point.getX() > maxX)
                maxX = point.getX();
            else if (point.getX() < minX)
                minX = point.getX();

            if (point.getY() > maxY)
                maxY = point.getY();
            else if (point.getY() < minY)
                minY = point.getY();
        }

        vertices.add(point);
    }

    void addPoint(VolumePoint pattern, BreathEvent event)
    {
        // Created lazily, so groups stays null until the first volume point is accepted.
        if(groups == null)
            groups = new ArrayList<MediaCue>();

        boolean added = false;
        for (MediaCue media : groups)
        {
            // A pattern joins the first group with the same track index. Otherwise a new group is
            // built from event.
            if(media.getTrackIndex() == event.trackIndex)
            {
                media.addPattern(pattern);
                added = true;
                break;
            }
        }

        if(!added)
        {
            groups.add(new MediaCue(event));
            groups.get(groups.size() - 1).addPattern(pattern);
        }

        // pattern.enabled needs at least as many entries as enabledPostures.
        for(int i = 0; i < enabledPostures.length; ++i)
            enabledPostures[i] |= pattern.enabled[i];
    }

    void buildTriangles()
    {
        if(groups != null)
        {
            for (MediaCue ev : groups)
            {
                for (VolumePoint pattern : ev.patterns)
                {
                    pattern.edgeDistances = new float[vertices.size()];
                    pattern.triangles = new Point[vertices.size()][];

                    for(int i = 0; i < vertices.size(); ++i)
                    {
                        // Pairs each vertex with the one before it, wrapping around. With 3
                        // vertices: 0 with 2, 1 with 0, 2 with 1.
                        int j = (i > 0) ? (i - 1) : (vertices.size() - 1);
                        pattern.edgeDistances[i] = distanceToSegment(pattern.position.getPoint(), vertices.get(j).getPoint(), vertices.get(i).getPoint());

                        pattern.triangles[i] = new Point[] { pattern.position.getPoint(), vertices.get(j).getPoint(), vertices.get(i).getPoint() };
                    }
                }
            }
        }
        else
            enabledPostures[Posture.ANY.ordinal()] = true;
    }

    boolean testPoint(PolarPoint point, Posture posture, float[] result)
    {
        if(!isEnabled(posture))
            return false;

        // Quick rejection by bounding box. Points on the box edge still go on to the crossing
        // test.
        if((point.getX() < minX) || (point.getX() > maxX) || (point.getY() < minY) || (point.getY() > maxY))
            return false;

        int cn = 0;

        int nv = 0;
        // loop through all edges of the polygon
        for (int i=0; i < vertices.size(); i++) { // edge from V[i] to V[i+1]
            nv++;
            if (nv >= vertices.size())
                nv = 0;
            if (vertices.get(i).getY() <= point.getY()) {
                if ((vertices.get(nv).getY() > point.getY()) && isLeft(vertices.get(i).getPoint(), vertices.get(nv).getPoint(), point.getPoint())) { // an upward crossing, point left of edge
                    ++cn; // have a valid up intersect
                }
            }
            else if ((vertices.get(nv).getY() <= point.getY()) && !isLeft(vertices.get(i).getPoint(), vertices.get(nv).getPoint(), point.getPoint())) { // a downward crossing, point right of edge
                cn--; // have a valid down intersect
            }
        }

        boolean inside = (cn != 0);

        if(inside)
        {
            // Without groups, the result array is left untouched but true is still returned.
            if(groups != null)
            {
                for(MediaCue ev : groups)
                {
                    if(ev.matchesPosture(posture))
                        ev.updateVolume(point, posture, result);
                    else
                        ev.clearMatch();
                }
            }
        }

        return inside;
    }

    /**
     * True when the file had no accepted volumePoint lines.
     */
    boolean hasNoGroups() {
        return groups == null;
    }

    @Override
    public String toString() {
        return name;
    }
    //#endregion
}
