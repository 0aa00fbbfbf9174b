/*
 * Represents a link region on a project canvas and handles its drawing, selection handles,
 * validation and HTML summary. When drawn, it paints a red or yellow editing frame, or a
 * translucent frame coloured by link type when showLink is set, rotating about its centre.
 * Selecting the object creates an RBSelection with eight anchors on the canvas stored by init, and
 * setObjectRect and setRotation keep those anchors in step with the boundary. The "type" property
 * decides which file or page check validate runs. validate reuses the rotated outline cached by
 * draw, or computes it itself if no draw has run since the rotation was set.
 */
package com.gallarel.model;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.LogMessage;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.File;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class LinkObject extends PageObject {
    /**
     * When true, draw adds a translucent frame coloured by the "type" property; init sets it to
     * false only on its first run after construction or clean.
     */
    public boolean showLink;
    /**
     * Compared against the integer "type" property: in draw any value other than web, audio, rtf
     * or movie (pageType included) gets the green frame, while in toString any value other than
     * page, audio, rtf or movie gets the web label.
     */
    public static final int webType = 1;
    public static final int pageType = 2;
    public static final int audioType = 3;
    public static final int rtfType = 4;
    public static final int movieType = 5;

    /** Creates a new instance of LinkObject */
    public LinkObject( ProjectComponent parentComponent ) {
        super( parentComponent );
    }

    @Override
    public void init( JPanel panel ) {
        // The canvas is stored on every call, even when already initialized, so only the showLink
        // reset is guarded by isInitialized.
        parent = (ProjectCanvas) panel;

        if ( isInitialized == true ) {
            return;
        }

        showLink = false;

        isInitialized = true;
    }

    @Override
    public Element exportToXML( boolean exportRuntime ) throws JDOMException {
        return super.exportToXML( "link" );
    }

    @Override
    public void draw( Graphics g ) {

        // Rotation is applied to g2 itself, so everything drawn below (border, selection, link
        // frame) rotates together until the transform is restored at the end.
        Graphics2D g2 = (Graphics2D) g;
        Rectangle r = getBoundary();

        // Save original stroke for later use
        Stroke oldStroke = g2.getStroke();
        int rotation = getPropertyValueInt( "rotation" );
        AffineTransform originalTrans = g2.getTransform();

        AffineTransform t = null;
        // Rotates about the boundary centre: a 100x50 rectangle at 0,0 turned 90 degrees has
        // centre 50,25 and its cached outline spans x 25 to 75 and y -25 to 75.
        if ( rotation != 0 ) {
            // Setup concatenation of transforms for setting rotation
            t = AffineTransform.getRotateInstance( Math.toRadians( rotation ),
                    r.getCenterX(), r.getCenterY() );
            g2.transform( t );
            rotatedBounds = ( new GeneralPath( r ) ).createTransformedShape( t );
        }
        else {
            // Cleared so an object whose rotation went back to 0 does not leave validate a stale
            // rotated outline.
            rotatedBounds = null;
        }

        // drawAsFinal suppresses the editing border, but the link frame below is still drawn when
        // showLink is set.
        if ( drawAsFinal == false ) {
            /* draw a border  */
            if ( isSelected() ) {

                g2.setColor( Color.red );
                Stroke stroke = new BasicStroke( 2 );
                g2.setStroke( stroke );
                g2.drawRect( r.x, r.y, r.width, r.height );
                // Draw selection around image
                selection.paint( g2 );
            }
            else {

                g2.setColor( Color.yellow );
                Stroke stroke = new BasicStroke( 2 );
                g2.setStroke( stroke );
                g2.drawRect( r.x, r.y, r.width, r.height );
            }
        }
        if ( showLink ) {
            int type = getPropertyValueInt( "type" );

            g2.setColor( new Color( 255, 255, 255, 150 ) );

            if ( type == LinkObject.webType ) {
                // Every link colour uses alpha 150 of 255, so the frame stays partly see-through
                // over the page content.
                g2.setColor( new Color( 255, 55, 55, 150 ) );
            }
            else if ( type == LinkObject.audioType ) {
                g2.setColor( new Color( 55, 55, 255, 150 ) );
            }
            else if ( type == LinkObject.rtfType ) {
                g2.setColor( new Color( 255, 55, 255, 150 ) );
            }
            else if ( type == LinkObject.movieType ) {
                g2.setColor( new Color( 255, 255, 55, 150 ) );
            }
            else {
                g2.setColor( new Color( 55, 255, 55, 150 ) );
            }
            Stroke stroke = new BasicStroke( 2 );
            g2.setStroke( stroke );
            g2.drawRect( r.x, r.y, r.width, r.height );
        }
        // Restore original stroke
        g2.setStroke( oldStroke );
        // Restoring the transform undoes the rotation for later painting on the same Graphics; the
        // colour last set here is left in place.
        g2.setTransform( originalTrans );
    }

    @Override
    public void setObjectRect( Rectangle rect ) {
        // Captured before setBoundary so the property change event carries both the previous and
        // the new rectangle.
        Rectangle old = getBoundary();

        setBoundary( rect );

        // Old anchors are deleted before createAnchors runs, because createAnchors adds anchors
        // without removing any, and it reads the boundary just set.
        if ( selection != null ) {
            selection.deleteAnchors();
            selection.setBounds( rect );
            createAnchors();
        }

        firePropertyChange( "setObjectRect", old, rect );
        // Marks the project as modified through the static main dialog, so that dialog must exist
        // whenever the boundary changes.
        Builder.mainDialog.setProjectDirty();
    }

    @Override
    public void setRotation( int r ) {
        int old = getPropertyValueInt( "rotation" );
        setPropertyValueInt( "rotation", r );
        // Keeps the selection handles rotated with the object; with no selection only the property
        // changes.
        if ( selection != null ) {
            selection.setRotation( r );
        }

        firePropertyChange( "rotation", old, r );
    }

    @Override
    public void clean() {
        // Deselecting first removes the RBSelection through setSelected, unless the object is
        // locked; clearing isInitialized lets the next init reset showLink.
        setSelected( false );
        isInitialized = false;
    }

    @Override
    public boolean validate( LogMessage lm ) {
        // Only the page, audio, rtf and movie checks can make the result false; a web link just
        // adds a link entry, and the offscreen note below is optional.
        boolean valid = true;

        int type = getPropertyValueInt( "type" );

        ProjectUtils pUtils =
                ProjectUtils.getCurrentProject( parentComponent ).projUtils;
        String path =
                pUtils.getProjectObjectFolder() + File.separator +
                getPropertyValue( "fileName" );

        if ( type == LinkObject.webType ) {
            String link = getPropertyValue( "link" );
            lm.appendLink( Utility.buildString( Res.get( "LinkToWebMsg" ),
                           link ) );
        }
        else if ( type == LinkObject.pageType ) {
            String link = getPropertyValue( "link" );
            Project project = ProjectUtils.getCurrentProject( parentComponent );
            ProjectComponent pc =
                    Utility.getPageFromID( project, link );
            // A null result means no page in the current project has the ID stored in "link".
            if ( pc == null ) {
                lm.appendToMessage(
                        Utility.buildString( Res.get( "LinkToUnknownPageMsg" ),
                        link ) );
                valid = false;
            }
        }
        else if ( type == LinkObject.audioType ) {
            String filename = getPropertyValue( "fileName" );
            String original = getPropertyValue( "originalFile" );

            // An audio link without a fileName is skipped without any message.
            if ( filename != null ) {
                path =
                        pUtils.getProjectObjectFolder() + File.separator + filename;

                // Validate format of audio
                if ( ValidateProjectFile.checkFile( path ) ==
                     false ) {
                    lm.appendToMessage( Utility.buildString( Res.get(
                            "LinkToMissingSoundMsg" ),
                            original, filename ) );
                    valid = false;
                }
                else if ( ValidateProjectFile.validateAudioClip( path ) ==
                          false ) {
                    lm.appendToMessage( Utility.buildString( Res.get(
                            "LinkToBadSoundMsg" ),
                            filename ) );
                    valid = false;
                }
            }
        }
        else if ( type == LinkObject.rtfType ) {
            String filename = getPropertyValue( "fileName" );
            String original = getPropertyValue( "originalFile" );

            // Unlike the audio and movie branches this path is built without a null check, so a
            // missing fileName is concatenated as the text null.
            path =
                    pUtils.getProjectObjectFolder() + File.separator + filename;

            if ( ValidateProjectFile.checkFile( path ) ==
                 false ) {
                lm.appendToMessage( Utility.buildString( Res.get(
                        "LinkToMissingFileMsg" ),
                        original, filename ) );
                valid = false;
            }
        }
        else if ( type == LinkObject.movieType ) {
            String filename = getPropertyValue( "fileName" );
            String original = getPropertyValue( "originalFile" );

            if ( filename != null ) {
                path =
                        pUtils.getProjectObjectFolder() + File.separator + filename;

                // Validate format of video
                if ( ValidateProjectFile.checkFile( path ) ==
                     false ) {
                    lm.appendToMessage( Utility.buildString( Res.get(
                            "LinkToMissingMovieMsg" ),
                            original, filename ) );
                    valid = false;
                }
                else if ( ValidateProjectFile.validateVideoClip( path ) ==
                          false ) {
                    lm.appendToMessage( Utility.buildString( Res.get(
                            "LinkToBadMovieMsg" ),
                            filename ) );
                    valid = false;
                }
            }
        }

        Rectangle r = getBoundary();
        int rotation = getPropertyValueInt( "rotation" );
        // If draw has not run since the rotation was set, the rotated outline is computed here
        // exactly as in draw.
        if ( rotatedBounds == null && rotation != 0 ) {
            // Setup concatenation of transforms for setting rotation
            AffineTransform t =
                    AffineTransform.getRotateInstance( Math.toRadians( rotation ),
                    r.getCenterX(), r.getCenterY() );
            rotatedBounds = ( new GeneralPath( r ) ).createTransformedShape( t );
        }
        if ( rotatedBounds != null ) {
            // The check uses the axis-aligned box around the rotated outline, which is larger than
            // the unrotated boundary for most angles.
            r = rotatedBounds.getBounds();
            logger.debug( "Checking rotated bounds: " + r.x + "," + r.y + "," +
                          r.width + "," + r.height );
        }

        // Link object allowed to be entirely outside bounds
        if ( ValidateProjectFile.checkBoundary( r ) ==
             true ) {
            lm.appendOptional( Res.get( "LinkIsOffscreenMsg" ) );
        }

        return valid;
    }

    @Override
    public void setSelected( boolean newValue ) {
        // Locked objects ignore selection changes, and an unchanged value is a no-op, so a second
        // selection object is never created.
        if ( isLocked() == false && isSelected() != newValue ) {
            super.setSelected( newValue );
            if ( newValue ) {
                createRBSelection();
            }
            else {
                removeRBSelection();
            }
        }
    }

    public void createRBSelection() {
        // Idempotent: an existing selection is kept; the new one takes the current rotation and
        // reports to the canvas as observer.
        if ( selection == null ) {
            int rotation = getPropertyValueInt( "rotation" );
            selection = new RBSelection( parent, getBoundary() );
            if ( rotation != 0 ) {
                selection.setRotation( rotation );
            }
            selection.addObserver( parent );
            // Aspect ratio is not enforced, so the handles can resize width and height
            // independently.
            selection.keepAspectRatio = false;
            createAnchors();
        }
    }

    public void removeRBSelection() {
        if ( selection != null ) {
            // Observers are detached before delete so the canvas gets no notices from the
            // discarded selection.
            selection.deleteObservers();
            selection.delete();
            selection = null;
        }
    }

    /**
     * Adds eight anchors clockwise from the north-west corner, numbered 8 for NW and 1 to 7 from N
     * round to W; midpoints use integer division, so a width of 101 at x 0 puts N at x 50.
     */
    private void createAnchors() {
        Rectangle r = getBoundary();
        // Nw.
        selection.addAnchor( new Point( r.x, r.y ),
                8 );
        // N.
        selection.addAnchor(
                new Point( r.x + r.width / 2, r.y ),
                1 );
        // Ne.
        selection.addAnchor(
                new Point( r.x + r.width, r.y ),
                2 );
        // E.
        selection.addAnchor(
                new Point( r.x + r.width,
                r.y + r.height / 2 ),
                3 );
        // Se.
        selection.addAnchor(
                new Point( r.x + r.width,
                r.y + r.height ),
                4 );
        // S.
        selection.addAnchor(
                new Point( r.x + r.width / 2,
                r.y + r.height ),
                5 );
        // Sw.
        selection.addAnchor(
                new Point( r.x,
                r.y + r.height ),
                6 );
        // W.
        selection.addAnchor(
                new Point( r.x,
                r.y + r.height / 2 ),
                7 );
    }

    @Override
    public String toString() {
        // Builds an HTML snippet with a bold "Link:" heading, a type label with its target, and a
        // location line.
        StringBuilder text = new StringBuilder( "<b>" );
        text.append( "Link: " );
        text.append( "</b>" );

        ProjectUtils pUtils =
                ProjectUtils.getCurrentProject( parentComponent ).projUtils;

        String path =
                pUtils.getProjectObjectFolder() + File.separator + getPropertyValue( "fileName" );

        String data = getPropertyValue( "link" );

        int type = getPropertyValueInt( "type" );

        if ( type == LinkObject.pageType ) {
            text.append( Res.get( "mixpanel.links.label.page" ) );
            Project project = ProjectUtils.getCurrentProject( parentComponent );
            ProjectComponent pc = Utility.getPageFromID( project, data );
            // A page link whose ID is not found shows only the page label with no name.
            if ( pc != null ) {
                text.append( " " );
                text.append( pc.getName() );
            }
        }
        else if ( type == LinkObject.audioType ) {
            text.append( Res.get( "mixpanel.links.label.audio" ) );
            text.append( " " );
            text.append( data );
        }
        else if ( type == LinkObject.rtfType ) {
            text.append( Res.get( "mixpanel.links.label.file" ) );
            text.append( " " );
            text.append( data );
        }
        else if ( type == LinkObject.movieType ) {
            text.append( Res.get( "mixpanel.links.label.video" ) );
            text.append( " " );
            text.append( data );
        }
        else {
            text.append( Res.get( "mixpanel.links.label.web" ) );
            text.append( " " );
            text.append( data );
        }
        text.append( "<br>" );

        // Produces a line such as "10,20 100x50" for a boundary at 10,20 with width 100 and height
        // 50.
        Rectangle r1 = getBoundary();
        text.append( "&nbsp;&nbsp;&nbsp;&nbsp;Location: " );
        text.append( r1.x );
        text.append( "," );
        text.append( r1.y );
        text.append( " " );
        text.append( r1.width );
        text.append( "x" );
        text.append( r1.height );
        return text.toString();
    }

    /**
     * Intentionally draws nothing, so link frames never appear in printed or exported output.
     */
    @Override
    public void drawForPrint( Graphics g ) {
        // image export not used for this component
    }
}
