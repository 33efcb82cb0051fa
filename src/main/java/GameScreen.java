/*
 * Runs a play session of the tank game as a state machine: update and paint dispatch on state (0
 * start, 1 playing, 2 level summary, 3 curtain, 4 final summary). State 0 builds or restores a
 * level in startLevel; the public levelComplete and finishGame switch to a summary or the curtain,
 * and their dismiss keys lead back to state 0. While a message list is open outside the summary
 * states, keys only scroll or close it. Scores, counters, sprites and HUD images are static and
 * shared with other classes, and saveGame and loadGame move them through MainCanvas.savedGame in
 * one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Constants
{
    /**
     * Owner canvas; the save key hands control back to it.
     */
    MainCanvas host;
    public static int difficulty = 0;
    static Image headerLeftImage  = null;
    static Image headerRightImage = null;
    static Image[] barImages = { null, null, null };
    static Image[] iconImages = { null, null, null };
    static Image mineIcon = null;
    // 0 start, 1 playing, 2 level summary, 3 curtain with message, 4 final summary
    int state = 0;
    /**
     * Title of the curtain or a summary, made in font 0.
     */
    BitmapFont message;
    /**
     * Height in pixels of the curtain sliding down in states 3 and 4; 320 means the screen is
     * covered.
     */
    int transitionY = 0;
    BitmapFont titleLabel;
    Camera world;
    /**
     * All actors of the level, player at index 0 when created; paintLevel reorders it by y every
     * frame, so player and enemies keep their own references.
     */
    static Actor[] sprites;
    static PlayerTank player;
    static Enemy[] enemies;
    static int level = 0;
    static int levelScore  = 0;
    static int totalScore  = 0;
    /**
     * Five counters for the current level and five summed over the game; levelComplete and
     * finishGame add the first into the second.
     */
    static int[] levelCounts = { 0, 0, 0, 0, 0 };
    static int[] totalCounts = { 0, 0, 0, 0, 0 };
    static BitmapFont scoreLabel   = null;
    static BitmapFont counterLabel = null;
    static BitmapFont levelLabel   = null;

    GameScreen( MainCanvas host )
    {
        scoreLabel   = new BitmapFont( "ОЧКИ:", 1 );
        counterLabel = new BitmapFont( "0000/0000", 1 );
        levelLabel   = new BitmapFont( "[]", 1 );

        MainCanvas.clearList();
        titleLabel = new BitmapFont( StringTable.strings[62], 1 );
        // A negative level makes startLevel restore a saved game from MainCanvas.savedGame instead
        // of loading a level by number.
        level = -1;
        this.host = host;
        state = 0;
        levelScore = 0;
        totalScore = 0;

        // The arrays are static and outlive earlier sessions, so they are zeroed here.
        for ( int i = 0; i < levelCounts.length; ++i )
        {
            levelCounts[i] = totalCounts[i] = 0;
        }

        if ( state == 3 || state == 4 )
        {
            MainCanvas.setCaptions( StringTable.strings[48], StringTable.strings[46] );
        }
        else
        {
            MainCanvas.setCaptions( null, StringTable.strings[46] );
        }
    }

    /**
     * Ends a level: advances level, adds level score and counters into the totals and shows a
     * summary pairing each total with its level value, so total 300 after a level worth 120 reads
     * "300 / 120".
     */
    public final void levelComplete()
    {
        SoundManager.play( 3 );
        System.out.println( "### levelComplete" );
        level++;
        totalScore += levelScore;

        // MainCanvas.levelReached only rises, so it holds the highest level reached.
        if ( MainCanvas.levelReached < level )
        {
            MainCanvas.levelReached = level;
        }

        state = 2;
        int levelKills = 0;
        int totalKills = 0;

        for ( int i = 0; i < levelCounts.length; ++i )
        {
            totalCounts[i] += levelCounts[i];
            levelKills += levelCounts[i];
            totalKills += totalCounts[i];
        }

        message = new BitmapFont( StringTable.strings[87], 0 );
        showMessage(
            StringTable.strings[88] + totalScore + " / " + levelScore + "\n" + StringTable.strings[89] + totalKills + " / " + levelKills + "\n" + "\n"
            + StringTable.strings[90] + totalCounts[0] + " / " + levelCounts[0] + "\n" + StringTable.strings[91] + totalCounts[1] + " / " + levelCounts[1] + "\n"
            + StringTable.strings[92] + totalCounts[2] + " / " + levelCounts[2] + "\n" + StringTable.strings[93] + totalCounts[3] + " / " + levelCounts[3] + "\n"
            + StringTable.strings[94] + totalCounts[4] + " / " + levelCounts[4]
        );
        MainCanvas.setCaptions( StringTable.strings[48], StringTable.strings[40] );
        PlayerTank.speedLevel = 0;
        // Level values are cleared only after the summary text, which reads them, has been built.
        levelScore = 0;

        for ( int i = 0; i < levelCounts.length; ++i )
        {
            levelCounts[i] = 0;
        }
    }

    /**
     * Ends the game: once level has reached 12 the score is added, recorded and shown in the final
     * summary (state 4); otherwise the curtain (state 3) drops and, when dismissed, the same level
     * starts again.
     */
    public final void finishGame()
    {
        SoundManager.play( 4 );

        if ( level == 12 )
        {
            totalScore += levelScore;
            MainCanvas.recordScore( totalScore );
            int totalKills = 0;

            for ( int i = 0; i < levelCounts.length; ++i )
            {
                totalCounts[i] += levelCounts[i];
                totalKills += totalCounts[i];
            }

            message = new BitmapFont( StringTable.strings[86], 0 );
            showMessage(
                StringTable.strings[88] + totalScore + "\n" + StringTable.strings[89] + totalKills + "\n" + "\n"
                + StringTable.strings[90] + totalCounts[0] + "\n" + StringTable.strings[91] + totalCounts[1] + "\n" + StringTable.strings[92]
                + totalCounts[2] + "\n" + StringTable.strings[93] + totalCounts[3] + "\n" + StringTable.strings[94] + totalCounts[4]
            );
            MainCanvas.setCaptions( StringTable.strings[96], StringTable.strings[40] );
            state = 4;
        }
        else
        {
            state = 3;
            message = new BitmapFont( StringTable.strings[85], 0 );
            MainCanvas.setCaptions( StringTable.strings[48], StringTable.strings[46] );
            transitionY = 0;
        }

        // Player weapon stock and bonuses go back to these start values for whatever is played
        // next.
        PlayerTank.missiles = -1;
        PlayerTank.rockets = -1;
        PlayerTank.mines = 0;
        PlayerTank.speedLevel = 0;
        PlayerTank.shield = 0;
        levelScore = 0;

        for ( int i = 0; i < levelCounts.length; ++i )
        {
            levelCounts[i] = 0;
        }
    }

    /**
     * Reads exactly what saveGame writes and in the same order: difficulty, state, both scores,
     * five level and five total counters, the world, the sprite count, then one record per sprite.
     * A change to either method's order must be made in the other.
     */
    private void loadGame()
    {
        try
        {
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( MainCanvas.savedGame ) );
            System.out.println( "Timati.loadGame" );
            sprites = null;
            player = null;
            enemies = null;
            difficulty = in.readInt();
            state = in.readInt();
            // The curtain's message is not saved; it is made again as finishGame makes it.
            if ( state == 3 ) message = new BitmapFont( StringTable.strings[85], 0 );
            levelScore = in.readInt();
            totalScore = in.readInt();

            for ( int i = 0; i < levelCounts.length; ++i )
            {
                levelCounts[i] = in.readInt();
            }

            for ( int i = 0; i < totalCounts.length; ++i )
            {
                totalCounts[i] = in.readInt();
            }

            world.load( in );
            // The level number comes from the saved world, not from the header fields. A level
            // summary (state 2) was saved after levelComplete moved on, so it goes on to the next.
            level = world.levelNumber + ( state == 2 ? 1 : 0 );
            sprites = new Actor[in.readInt()];
            int enemyIndex = 0;

            for ( int i = 0; i < sprites.length; ++i )
            {
                byte kind;

                // A kind byte of 0 puts the player in slot 0 and any other kind fills enemy slots
                // 1, 2, … in file order, so the y-sorted order saved by saveGame does not matter.
                if ( ( kind = in.readByte() ) == 0 )
                {
                    sprites[0] = new PlayerTank( in );
                }
                else
                {
                    sprites[1 + enemyIndex] = new Enemy( in, kind );
                    enemyIndex++;
                }
            }

            player = (PlayerTank) sprites[0];
            enemies = new Enemy[sprites.length - 1];

            for ( int i = 0; i < enemies.length; i++ )
            {
                enemies[i] = (Enemy) sprites[i + 1];
            }

            // Animation, effect and shell pools are reset before the restored world is rebuilt.
            Animation.init();
            Effect.initPool();
            Shell.init();
            world.build();
            in.close();
        }
        catch ( Exception e )
        {
            // An exception is only printed; fields read before it keep their new values.
            System.out.println(  "E:loadParams" + e.getMessage() );
        }
    }

    /**
     * Writes a snapshot into MainCanvas.savedGame. savedGame is replaced only if every write
     * succeeds, so a failure leaves the previous snapshot in place.
     */
    private void saveGame()
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( buffer );

        try
        {
            System.out.println( "Timati.saveGame" );
            out.writeInt( difficulty );
            out.writeInt( state );
            out.writeInt( levelScore );
            out.writeInt( totalScore );

            for ( int i = 0; i < levelCounts.length; ++i )
            {
                out.writeInt( levelCounts[i] );
            }

            for ( int i = 0; i < totalCounts.length; ++i )
            {
                out.writeInt( totalCounts[i] );
            }

            world.save( out );
            // The count lets loadGame size its array before reading the records.
            out.writeInt( sprites.length );

            for ( int i = 0; i < sprites.length; ++i )
            {
                sprites[i].save( out );
            }

            MainCanvas.savedGame = buffer.toByteArray();
            out.close();
        }
        catch ( Exception e )
        {
            System.out.println(  "E:saveParams" + e.getMessage() );
        }
    }

    /**
     * Pads both numbers to five digits, so total 42 and level 7 show "00042/00007"; longer numbers
     * are kept whole.
     */
    static void updateScoreLabel()
    {
        String kills = "" + totalScore;

        while ( kills.length() < 5 )
        {
            kills = "0" + kills;
        }

        String score = "" + levelScore;

        while ( score.length() < 5 )
        {
            score = "0" + score;
        }

        counterLabel.setText( kills + "/" + score );
    }

    final void paint( Graphics graphics )
    {
        switch ( state )
        {
        case 0:
            paintLoading( graphics );
            break;

        case 1:
            paintLevel( graphics );
            break;

        case 3:
            paintCurtain( graphics );
            break;

        case 4:
            paintFinalSummary( graphics );
            break;

        case 2:
            paintLevelSummary( graphics );
            break;
        }

        // The open list is drawn over the state's picture, except in the summary states, which
        // place it under their title themselves.
        if ( MainCanvas.listItems != null && state != 4 && state != 2 )
        {
            paintList( graphics );
        }
    }

    final void update( int dt, int keys, int heldKeys, int releasedKeys )
    {
        // An open message list pauses the game: keys only scroll or close it, and because of the
        // return the save key 0x20 is not checked then.
        if ( MainCanvas.listItems != null && state != 4 && state != 2 )
        {
            handleKeys( keys );
            return;
        }
        else
        {
            switch ( state )
            {
            case 0:
                startLevel();
                break;

            case 1:
                updateLevel( dt, keys, heldKeys, releasedKeys );
                break;

            case 2:
                updateLevelSummary( keys );
                break;

            case 3:
                updateCurtain( dt, keys );
                break;

            case 4:
                updateFinalSummary( dt, keys );
                break;
            }
        }

        // Bit 0x20 saves and leaves the screen. The summary states go back to the menu, and the
        // rest keep their screen state so play can resume. hasSavedGame is false only in the final
        // summary.
        if ( ( keys & 0x20 ) != 0 )
        {
            MainCanvas.hasSavedGame = state != 4;
            saveGame();
            MainCanvas.saveParams();
            MainCanvas.clearList();

            if ( state == 4 || state == 2 )
            {
                host.returnToMenu();
            }
            else
            {
                host.saveScreenState();
            }
        }
    }

    private void paintLoading( Graphics graphics )
    {
        graphics.setColor( 0x5A0000 );
        graphics.fillRect( 0, 0, 240, 320 );
        // 17 is TOP|HCENTER, centring the title on the 240x320 screen.
        titleLabel.draw( graphics, 120, 160, 17 );
    }

    /**
     * The level stays visible below the curtain until it reaches 320 px. The clip is narrowed to
     * the curtain, so animations and the player are drawn again only inside it, and the message
     * shows once the screen is covered.
     */
    private void paintCurtain( Graphics graphics )
    {
        if ( transitionY < 320 )
        {
            paintLevel( graphics );
        }

        graphics.setColor( 0xCC0000 );
        graphics.fillRect( 0, 0, 240, transitionY );
        graphics.setClip( 0, 0, 240, transitionY );
        Animation.renderList( graphics );
        player.draw( graphics );

        if ( transitionY >= 320 )
        {
            message.draw( graphics, 120, 160, 17 );
        }
    }

    /**
     * Same curtain as paintCurtain in dark red; the summary list and title appear only once
     * transitionY reaches 320.
     */
    private void paintFinalSummary( Graphics graphics )
    {
        if ( transitionY < 320 )
        {
            paintLevel( graphics );
        }

        graphics.setColor( 0x5A0000 );
        graphics.fillRect( 0, 0, 240, transitionY );

        if ( transitionY >= 320 )
        {
            paintList( graphics );
            message.draw( graphics, 120, 1, 17 );
        }
    }

    private void paintLevelSummary( Graphics graphics )
    {
        graphics.setColor( 0x5A0000 );
        graphics.fillRect( 0, 0, 240, 320 );
        paintList( graphics );

        // After restoring a save in state 2, message is null, since loadGame rebuilds only the
        // curtain's message.
        if ( message != null )
        {
            message.draw( graphics, 120, 1, 17 );
        }
    }

    /**
     * Sprites are sorted by y (depth) every frame. Insertion sort is fast when the order changes only
     * a little between frames, and ties keep their previous order.
     */
    private void paintLevel( Graphics graphics )
    {
        Camera.drawBackdrop( graphics );
        Animation.renderList( graphics );
        Shell.renderAll( graphics );

        // Insertion sort of the sprites by ascending y.
        for ( int i = 1; i < sprites.length; i++ )
        {
            Actor key = sprites[i];
            int z = i - 1;
            while ( z >= 0 && sprites[z].y > key.y )
            {
                sprites[z + 1] = sprites[z];
                z = z - 1;
            }
            sprites[z + 1] = key;
        }

        int i;

        // State 5 sprites (wrecks) are drawn first, under all the others.
        for ( i = 0; i < sprites.length; ++i )
        {
            if ( sprites[i].state == HERO_S_DEAD )
            {
                sprites[i].draw( graphics );
            }
        }

        for ( i = 0; i < sprites.length; ++i )
        {
            if ( sprites[i].state != HERO_S_DEAD )
            {
                sprites[i].draw( graphics );
            }
        }

        // The front parts of state 3 are drawn twice, once on each side of the effects, and this
        // order is kept as it stands.
        for ( i = 0; i < sprites.length; ++i )
        {
            if ( sprites[i].state == HERO_S_DEFEND )
            {
                sprites[i].drawFront( graphics );
            }
        }

        Animation.renderPool( graphics );
        Effect.renderAll( graphics );

        for ( i = 0; i < sprites.length; ++i )
        {
            if ( sprites[i].state == HERO_S_DEFEND )
            {
                sprites[i].drawFront( graphics );
            }
        }

        graphics.setColor( 0x5A0000 );
        // Top bar: level at the left (20 = TOP|LEFT), counters right-aligned at x 239 (24 =
        // TOP|RIGHT), and the score caption ending 2 px left of them.
        graphics.fillRect( 0, 0, 240, Camera.topBarHeight );
        levelLabel.draw( graphics, 2, 1, 20 );
        counterLabel.draw( graphics, 239, 1, 24 );
        scoreLabel.draw( graphics, 238 - counterLabel.getTextWidth() - 2, 1, 24 );
        // Both header images are anchored BOTTOM|LEFT (36) at y 320, the right one starting where
        // the left ends; the bars are drawn over the right one.
        graphics.drawImage( headerLeftImage, 0, 320, 36 );
        int headerRightX = headerLeftImage.getWidth();
        graphics.drawImage( headerRightImage, headerRightX, 320, 36 );
        int barRowHeight = barImages[0].getHeight();
        // Health and shield are percentages: with a bar image 60 px wide, health 50 clips the bar
        // to 30 px. The speed bar shows (speedLevel+1)/3, so speed level 0 fills a third and speed
        // level 2 fills it completely.
        int hpBarWidth = barImages[0].getWidth() * player.healthPercent / 100;
        // Three bar rows share the bottom 32 px with equal gaps; with 8 px rows the gap is 2 and
        // the rows start at y 290, 300 and 310.
        int barGap = ( 32 - 3 * barImages[0].getHeight() ) / 3;
        int barY = 320 - 32 + barGap;
        graphics.setClip( headerRightX, barY, hpBarWidth, barRowHeight );
        graphics.drawImage( barImages[0], headerRightX, barY, 20 );

        // All three widths scale the first bar image's width.
        int shieldBarWidth = barImages[0].getWidth() * PlayerTank.shield / 100;
        barY += barGap + barRowHeight;
        graphics.setClip( headerRightX, barY, shieldBarWidth, barRowHeight );
        graphics.drawImage( barImages[1], headerRightX, barY, 20 );

        int speedBarWidth = barImages[0].getWidth() * ( PlayerTank.speedLevel + 1 ) / 3;
        barY += barGap + barRowHeight;
        graphics.setClip( headerRightX, barY, speedBarWidth, barRowHeight );
        graphics.drawImage( barImages[2], headerRightX, barY, 20 );

        graphics.setColor( 0 );
        // Full-screen clip restored after the bars narrowed it.
        graphics.setClip( 0, 0, 240, 320 );
        int iconX = headerRightX + headerRightImage.getWidth();
        // Black icon area from the end of the right header image to the screen edge, over the
        // bottom 32 px (288 = 320 - 32).
        graphics.fillRect( iconX, 288, 240 - iconX, 32 );
        iconX += 32; // slot for the player's current weapon icon
        int iconY = 320 - 32 + 2;

        // Missile and rocket icons sit at the top with their counters 14 px below; the cannon icon
        // is centred at that height with no counter.
        if ( player.weaponIndex != HERO_CANNON )
        {
            graphics.drawImage( iconImages[player.weaponIndex], iconX, iconY, Graphics.TOP | Graphics.HCENTER );

            if ( player.weaponIndex == HERO_MISSILE )
            {
                PlayerTank.missileHud.draw( graphics, iconX, iconY + 14, Graphics.TOP | Graphics.HCENTER );
            }
            else if ( player.weaponIndex == HERO_ROCKET )
            {
                PlayerTank.rocketHud.draw( graphics, iconX, iconY + 14, Graphics.TOP | Graphics.HCENTER );
            }
        }
        else
        {
            graphics.drawImage( iconImages[player.weaponIndex], iconX, iconY + 14, Graphics.HCENTER | Graphics.VCENTER );
        }

        // The mine slot, 32 px further right, appears only while the player holds mines.
        if ( PlayerTank.mines > 0 )
        {
            iconX += 32;
            graphics.drawImage( mineIcon, iconX, iconY, Graphics.TOP | Graphics.HCENTER );
            PlayerTank.mineHud.draw( graphics, iconX, iconY + 14, Graphics.TOP | Graphics.HCENTER );
        }
    }

    /**
     * Runs in state 0. A negative level restores the saved game, whose own state is kept;
     * otherwise the level is loaded by number, its sprites are created with the player first,
     * pools are reset, the intro text is shown and play begins. Both paths then refresh the HUD
     * labels.
     */
    private void startLevel()
    {
        if ( world == null )
        {
            // Created once and reused for every level.
            world = new Camera();
        }

        if ( level < 0 )
        {
            System.out.println( " TODO  load from resource         GTiles.updateLoading  " );
            loadGame();
        }
        else
        {
            world.loadLevel( level );
            sprites = Camera.createSprites();
            player = (PlayerTank) sprites[0];
            enemies = new Enemy[sprites.length - 1];

            for ( int i = 0; i < enemies.length; i++ )
            {
                enemies[i] = (Enemy) sprites[i + 1];
            }

            Animation.init();
            Effect.initPool();
            Shell.init();
            // The intro text for level n is at StringTable.strings[27 + n], so the level count must fit
            // the texts table.
            showMessage( StringTable.strings[27 + level] );
            state = 1;
        }

        // HUD images load once, with headerLeftImage marking all of them; three come from
        // Camera.hudImages, which must already be filled.
        if ( headerLeftImage == null )
        {
            headerLeftImage = MainCanvas.loadImage( 175066, 2111, 0 );
            iconImages[0] = MainCanvas.loadImage( 177177, 255, 0 );
            iconImages[1] = Camera.hudImages[0];
            iconImages[2] = Camera.hudImages[1];
            mineIcon = Camera.hudImages[2];
            headerRightImage = MainCanvas.loadImage( 177432, 253, 0 );
            barImages[0] = MainCanvas.loadImage( 177685, 150, 0 );
            barImages[1] = MainCanvas.loadImage( 177835, 163, 0 );
            barImages[2] = MainCanvas.loadImage( 177998, 169, 0 );
        }

        // Shown 1-based: level 0 reads "Уровень:1".
        levelLabel = new BitmapFont( "Уровень:" + (level + 1), 1 );
        updateScoreLabel();
        Camera.tileMap.reset();
    }

    private void updateLevel( int dt, int keys, int heldKeys, int releasedKeys )
    {
        // Per frame: enemy AI, then the player, then animations, shells and effects, and
        // world.build last.
        for ( int i = 0; i < enemies.length; i++ )
        {
            enemies[i].updateAi( dt );
        }

        player.update( dt, keys, heldKeys );
        Animation.updateAll( dt );
        Shell.updateAll( dt );
        Effect.updateAll( dt );
        world.build();
    }

    private void updateCurtain( int dt, int keys )
    {
        // dt >> 1: with dt 40 the curtain moves 20 px, covering 320 px in 16 updates; it is then
        // pinned at exactly 320, which the painters test for.
        if ( transitionY < 320 )
        {
            transitionY += dt >> 1;
        }
        else
        {
            transitionY = 320;

            // level is unchanged, so state 0 makes startLevel replay the same level.
            if ( ( keys & 0x1090 ) != 0 )
            {
                message = null;
                state = 0;
            }
        }
    }

    private void updateFinalSummary( int dt, int keys )
    {
        if ( transitionY < 320 )
        {
            transitionY += dt >> 1;
        }
        else
        {
            transitionY = 320;

            // Dismissing the final summary zeroes every score and counter for a new game.
            if ( ( keys & 0x1090 ) != 0 )
            {
                message = null;
                MainCanvas.clearList();
                levelScore = 0;
                totalScore = 0;

                for ( int i = 0; i < levelCounts.length; ++i )
                {
                    levelCounts[i] = totalCounts[i] = 0;
                }

                state = 0;
            }
        }
    }

    private void updateLevelSummary( int keys )
    {
        // level was already advanced by levelComplete, so state 0 starts the next level.
        if ( ( keys & 0x1090 ) != 0 )
        {
            MainCanvas.clearList();
            message = null;
            state = 0;
        }
    }

    /**
     * Closes the list and restores the captions for the state: both in the curtain and final
     * summary, only the second otherwise.
     */
    private void closeMessage()
    {
        MainCanvas.clearList();

        if ( state == 3 || state == 4 )
        {
            MainCanvas.setCaptions( StringTable.strings[48], StringTable.strings[46] );
        }
        else
        {
            MainCanvas.setCaptions( null, StringTable.strings[46] );
        }
    }

    /**
     * Opens text as the message list with only the first caption set; handleKeys or a summary
     * update closes it.
     */
    private static void showMessage( String text )
    {
        MainCanvas.setList( null, text );
        MainCanvas.setCaptions( StringTable.strings[47], null );
    }

    private void paintList( Graphics graphics )
    {
        if ( MainCanvas.listItems == null )
        {
            return;
        }

        // Summary states: the list starts 1.5 title lines down, 27 px for font 0's 18 px lines,
        // and runs to the bottom minus one list line.
        if ( state == 4 || state == 2 )
        {
            int textLine = message.getLineHeight() * 3 / 2;
            int listHeight = 320 - textLine - ( MainCanvas.listItems[0].getLineHeight() + 1 );
            MainCanvas.drawListPage( graphics, 120, textLine, listHeight, 17, listHeight + 16 );
        }
        else
        {
            graphics.setColor( 0x5A0000 );
            // Other states: a dark red box behind at most four lines of line height + 1, so four
            // 13 px lines give 56 px and a 72 px box.
            int i = Math.min( 4, MainCanvas.listItems.length );
            int listHeight = i * ( MainCanvas.listItems[0].getLineHeight() + 1 );
            graphics.fillRect( 0, 0, 240, listHeight + 16 );
            MainCanvas.drawListPage( graphics, 120, 0, listHeight, 17, listHeight + 16 );
        }
    }

    private void handleKeys( int keys )
    {
        // Scrolling runs on every update while the list is open, not only on a key press.
        MainCanvas.scrollList( MainCanvas.listItems, MainCanvas.listVisible );

        if ( ( keys & 0x1090 ) != 0 )
        {
            closeMessage();
        }
    }

}
