/*
 * Provides an in-game block editing tool driven by the /allanix command and by text commands
 * arriving on a plugin message channel, both funnelled into execute. Each player gets a Session
 * holding a two-corner selection, a clipboard, one pending edit and undo/redo stacks. Editing
 * commands only stage a Pending edit; confirm, undo, redo and copy create a Job, and the per-tick
 * timer in tick advances all jobs within a shared block budget. When a job ends, finish records
 * its changes as history and trims it to configured limits, and reply mirrors messages to a mod
 * client over the state channel.
 */
package allanix;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class AllanixPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter, PluginMessageListener {
    /**
     * Incoming channel carrying commands from a client mod, and outgoing channel carrying
     * selection and message updates back; payloads in both directions start with a "1\t" prefix.
     */
    private static final String COMMAND = "allanix:command", STATE = "allanix:state";
    /**
     * Keyed by player UUID with insertion order kept; a session is created on a player's first
     * command, dropped on quit, and the count is bounded by maxSessions.
     */
    private final Map<UUID,Session> sessions = new LinkedHashMap<>();
    /**
     * At most one running job per player, bounded overall by maxJobs; tick serves jobs in this
     * map's insertion order.
     */
    private final Map<UUID,Job> jobs = new LinkedHashMap<>();
    private Protection protection;
    /**
     * Limits are read once in onEnable; ticks counts timer runs and drives the once-per-second
     * action bar update.
     */
    private int budget,maxBlocks,maxHistory,maxEntries,maxSessions,maxJobs,reach,maxRadius,timeout,ticks;
    private boolean creativeOnly;
    /**
     * worlds holds world names where editing is permitted; denied holds material names compared
     * against Material.name(), so entries must match that enum spelling.
     */
    private Set<String> worlds,denied;

    /**
     * Per-player editing state; world pins the selection corners to one world, so selection()
     * rejects corners set in another world.
     */
    private static final class Session {
        UUID world;
        /**
         * pos1 stores into a and pos2 into b; sphere overwrites both with its bounding cube.
         */
        Editor.Point a,b;
        Editor.Clipboard clipboard;
        Pending pending;
        /**
         * Set once the player has sent anything on the command channel; only then does reply also
         * push plugin messages.
         */
        boolean mod;
        /**
         * System.nanoTime of the last accepted command, used to drop commands arriving within 100
         * ms of it.
         */
        long lastCommand;
        /**
         * Newest entries sit at the front of both deques; trim discards from the back, the oldest
         * end.
         */
        final Deque<History> undo=new ArrayDeque<>(), redo=new ArrayDeque<>();
    }
    /**
     * One finished job's recorded changes, with the world and bounds needed to re-validate before
     * replaying them in reverse.
     */
    private record History(UUID world,Editor.Region bounds,List<Editor.Change> changes) {}
    /**
     * A staged edit awaiting confirm; intents is a supplier so the intent sequence is built only
     * when confirmed, and expires is a System.nanoTime deadline.
     */
    private record Pending(UUID world,Editor.Region bounds,String label,Supplier<Iterator<Editor.Intent>> intents,long expires) {}
    /**
     * A running operation: copy jobs use copying and cells, while edit, undo and redo jobs use
     * task; the code that creates jobs sets one or the other.
     */
    private static final class Job {
        // historyMode: 0 = new edit, 1 = undo, 2 = redo
        Player player;UUID world;Editor.Region bounds;String label;Editor.Task task;
        /**
         * visited counts positions a copy job has read, reported by status and the action bar.
         */
        Iterator<Editor.Point> copying;List<Editor.Cell> cells;int historyMode;boolean cancel;long visited;
    }

    /**
     * Reads and range-checks every limit before registering anything, so a bad value throws and
     * the plugin does not finish enabling. The history limit uses maxBlocks as its lower bound, so
     * history can always hold one maximum-size edit. The timer then runs tick every server tick,
     * starting one tick later.
     */
    @Override public void onEnable() {
        saveDefaultConfig();
        budget=setting("blocks-per-tick",500,1,5_000);
        maxBlocks=setting("max-blocks",10_000,1,1_000_000);
        maxHistory=setting("max-history-blocks-per-player",20_000,maxBlocks,2_000_000);
        maxEntries=setting("max-history-entries-per-player",10,1,100);
        maxSessions=setting("max-sessions",16,1,100);
        maxJobs=setting("max-concurrent-jobs",2,1,16);
        reach=setting("max-selection-distance",128,1,1_024);
        maxRadius=setting("max-brush-radius",16,1,64);
        timeout=setting("confirmation-timeout-seconds",30,1,300);
        creativeOnly=getConfig().getBoolean("creative-only",true);
        worlds=Set.copyOf(getConfig().getStringList("allowed-worlds"));
        denied=new HashSet<>(getConfig().getStringList("denied-materials"));
        protection=new Protection(this);
        Objects.requireNonNull(getCommand("allanix")).setExecutor(this);
        Objects.requireNonNull(getCommand("allanix")).setTabCompleter(this);
        getServer().getPluginManager().registerEvents(this,this);
        getServer().getMessenger().registerIncomingPluginChannel(this,COMMAND,this);
        getServer().getMessenger().registerOutgoingPluginChannel(this,STATE);
        getServer().getScheduler().runTaskTimer(this,this::tick,1,1);
        getLogger().info("Allanix alpha enabled. Allowed worlds: "+worlds+". History is session-only.");
    }
    /**
     * Returns the configured integer, or def when absent; a value outside min..max throws, for
     * example blocks-per-tick of 0 against a minimum of 1.
     */
    private int setting(String path,int def,int min,int max) {
        int value=getConfig().getInt(path,def);
        if(value<min||value>max)throw new IllegalArgumentException(path+" must be between "+min+" and "+max);
        return value;
    }
    /**
     * Jobs are discarded without finish, so partly applied edits get no history entry and no final
     * message.
     */
    @Override public void onDisable() {
        jobs.clear();sessions.clear();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
    }
    /**
     * Removes the job directly rather than through finish, so an interrupted job's changes are not
     * kept, and the session with its history is dropped as well.
     */
    @EventHandler public void quit(PlayerQuitEvent event) {jobs.remove(event.getPlayer().getUniqueId());sessions.remove(event.getPlayer().getUniqueId());}
    /**
     * Stops the running job as cancelled so its completed changes still reach history, then wipes
     * the selection and pending edit because both belonged to the previous world.
     */
    @EventHandler public void changedWorld(PlayerChangedWorldEvent event) {
        Player player=event.getPlayer();
        Job job=jobs.get(player.getUniqueId());
        if(job!=null)finish(job,true,"Stopped after changing worlds");
        Session session=sessions.get(player.getUniqueId());
        if(session!=null) {
            session.a=null;session.b=null;session.world=null;session.pending=null;
            reply(player,session,"Selection cleared after changing worlds.");
        }
    }

    /**
     * Only players can use the tool; returning true in both cases keeps Bukkit from printing the
     * command's usage text.
     */
    @Override public boolean onCommand(CommandSender sender,Command command,String label,String[] args) {
        if(sender instanceof Player player) execute(player,args);
        else sender.sendMessage("Allanix is an in-game builder tool.");
        return true;
    }
    /**
     * Completes only the first argument by case-insensitive prefix; for example "re" yields
     * replace and redo.
     */
    @Override public List<String> onTabComplete(CommandSender sender,Command command,String label,String[] args) {
        if(args.length!=1)return List.of();
        return List.of("help","pos1","pos2","clear","fill","replace","sphere","flatten","copy","rotate","mirror","paste","confirm","cancel","undo","redo","status").stream().filter(candidate->candidate.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Accepts 3 to 1024 bytes on the command channel, decoded as UTF-8 and required to start with
     * "1\t"; the rest must match a character whitelist of 1 to 500 characters and is split on runs
     * of spaces, so "fill  stone" gives two arguments. Deliveries off the main thread are ignored
     * because execute touches world and session state.
     */
    @Override public void onPluginMessageReceived(String channel,Player player,byte[] data) {
        if(!channel.equals(COMMAND)||data.length<3||data.length>1_024||!Bukkit.isPrimaryThread())return;
        String text=new String(data,StandardCharsets.UTF_8);
        if(!text.startsWith("1\t"))return;
        String command=text.substring(2);
        if(!command.matches("[a-zA-Z0-9_ :,=\\[\\]./+-]{1,500}"))return;
        // Marking mod before execute lets replies produced by this very command go out on the
        // state channel. If no session existed, execute may create one with mod false, so the
        // check afterwards sets it and sends a greeting.
        Session session=sessions.get(player.getUniqueId());
        if(session!=null)session.mod=true;
        execute(player,command.split(" +"));
        Session updated=sessions.get(player.getUniqueId());
        if(updated!=null&&!updated.mod){updated.mod=true;reply(player,updated,"Allanix connected.");}
    }
    /**
     * Lazily creates the session; at the limit it throws, and execute reports that directly
     * because no session exists yet.
     */
    private Session session(Player player) {
        Session session=sessions.get(player.getUniqueId());
        if(session==null) {
            if(sessions.size()>=maxSessions)throw new IllegalArgumentException("Builder session limit reached. Try again later.");
            session=new Session();
            sessions.put(player.getUniqueId(),session);
        }
        return session;
    }
    /**
     * Dispatches one command; each branch validates by throwing, and IllegalArgumentException or
     * ArithmeticException becomes a chat reply. Editing branches call editPermission and idle
     * first, so a running job blocks new work.
     */
    private void execute(Player player,String[] args) {
        if(!player.hasPermission("allanix.use")){player.sendMessage("Allanix: missing allanix.use permission.");return;}
        Session session=null;
        try {
            session=session(player);
            long now=System.nanoTime();
            // Commands closer than 100,000,000 ns (100 ms) to the last accepted one are dropped
            // silently, without updating lastCommand.
            if(now-session.lastCommand<100_000_000L)return;
            session.lastCommand=now;
            // No arguments falls back to help.
            String tool=args.length==0?"help":args[0].toLowerCase(Locale.ROOT);
            switch(tool) {
                case "hello" -> reply(player,session,"Allanix connected. Press K for tools.");
                case "help" -> reply(player,session,"/du pos1|pos2 [x y z]; fill <state>; replace <exact-state> <state>; sphere <radius> <state> [x y z]; flatten <y> <state>; copy; rotate <90|180|270>; mirror <x|z>; paste [x y z]; confirm; cancel; undo; redo; clear; status. Changes require confirm. Creative/build worlds only.");
                // While a job runs, progress is visited positions over bounds volume; copy jobs
                // use job.visited since they have no task.
                case "status" -> {Job job=jobs.get(player.getUniqueId());reply(player,session,job==null?"Idle. Clipboard: "+(session.clipboard==null?0:session.clipboard.cells().size())+" blocks. Undo: "+session.undo.size()+", redo: "+session.redo.size()+". Pending: "+(session.pending==null?"none":session.pending.label()):job.label+": "+(job.task==null?job.visited:job.task.visited())+"/"+job.bounds.volume());}
                // Cancelling a job goes through finish with cancelled true, so changes already
                // made are kept as an undo entry.
                case "cancel" -> {session.pending=null;Job job=jobs.get(player.getUniqueId());if(job!=null)finish(job,true,"Cancelled; completed changes remain undoable");else reply(player,session,"Pending edit cleared.");}
                case "clear" -> {idle(player);session.a=null;session.b=null;session.world=null;session.pending=null;reply(player,session,"Selection cleared.");}
                case "pos1","pos2" -> {
                    editPermission(player);idle(player);Editor.Point point=coordinate(player,args);
                    checkPoint(player,player.getWorld(),point);
                    // Setting a corner in a different world discards both old corners, so a
                    // selection never spans worlds.
                    if(!player.getWorld().getUID().equals(session.world)){session.a=null;session.b=null;session.world=player.getWorld().getUID();}
                    if(tool.equals("pos1"))session.a=point;else session.b=point;
                    // Any change of corner drops the pending edit so confirm cannot apply to stale
                    // bounds.
                    session.pending=null;reply(player,session,tool+" = "+point+(session.a!=null&&session.b!=null?"; volume "+Editor.Region.between(session.a,session.b).volume():""));
                }
                case "fill","replace" -> {
                    // fill takes two arguments and replace three; for replace, args[1] is the
                    // state to match and args[2] the new state, both normalised by state().
                    editPermission(player);idle(player);int expected=tool.equals("fill")?2:3;
                    if(args.length!=expected)throw new IllegalArgumentException("Usage: /du "+tool+(expected==2?" <state>":" <exact-state> <state>"));
                    Editor.Region region=selection(player,session);validate(player,player.getWorld(),region);
                    String exactState=expected==3?state(args[1]):null,newState=state(args[expected-1]);
                    prepare(player,session,region,tool+" "+region.volume()+" positions",()->Editor.fill(region,newState,exactState));
                }
                case "sphere" -> {
                    editPermission(player);idle(player);
                    if(args.length!=3&&args.length!=6)throw new IllegalArgumentException("Usage: /du sphere <radius> <state> [x y z]");
                    // A non-numeric radius throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so the catch below reports it as a reply.
                    int radius=Integer.parseInt(args[1]);if(radius<1||radius>maxRadius)throw new IllegalArgumentException("Brush radius must be 1.."+maxRadius+" (also subject to max-blocks).");
                    // Builds an argument array shaped like a pos command, so coordinate reads
                    // either the player's position or the three given integers.
                    String blockState=state(args[2]);Editor.Point point=coordinate(player,args.length==3?new String[]{"sphere"}:new String[]{"sphere",args[3],args[4],args[5]});
                    // Bounds are the cube reaching radius blocks either side of the centre on each
                    // axis, and that cube must pass validate, including the max-blocks check.
                    Editor.Region region=new Editor.Region(point.add(new Editor.Point(-radius,-radius,-radius)),point.add(new Editor.Point(radius,radius,radius)));validate(player,player.getWorld(),region);
                    // The sphere's cube becomes the current selection, replacing pos1 and pos2.
                    session.world=player.getWorld().getUID();session.a=region.min();session.b=region.max();
                    prepare(player,session,region,"sphere radius "+radius+" ("+region.volume()+" bounds positions)",()->Editor.sphere(region,point,radius,blockState));
                }
                case "flatten" -> {
                    editPermission(player);idle(player);if(args.length!=3)throw new IllegalArgumentException("Usage: /du flatten <y> <state>");
                    int y=Integer.parseInt(args[1]);String blockState=state(args[2]);Editor.Region region=selection(player,session);validate(player,player.getWorld(),region);
                    // A Y level outside the selection's vertical span is refused before anything
                    // is staged.
                    if(y<region.min().y()||y>region.max().y())throw new IllegalArgumentException("Flatten Y must be inside the selection.");
                    prepare(player,session,region,"flatten to Y="+y+" (fills below, clears above inside selection)",()->Editor.flatten(region,y,blockState,"minecraft:air"));
                }
                case "rotate","mirror" -> {
                    editPermission(player);idle(player);if(session.clipboard==null)throw new IllegalArgumentException("Copy a selection first.");
                    if(args.length!=2)throw new IllegalArgumentException("Usage: /du "+tool+(tool.equals("rotate")?" <90|180|270>":" <x|z>"));
                    // Rotation applies degrees/90 clockwise quarter turns, so 270 gives three,
                    // each also rotating directional block data through Bukkit. Mirroring maps
                    // axis x to Mirror.FRONT_BACK and z to Mirror.LEFT_RIGHT. Both replace the
                    // clipboard and drop any pending edit, which may be a paste staged from the
                    // old clipboard.
                    if(tool.equals("rotate")){int degrees=Integer.parseInt(args[1]);if(degrees!=90&&degrees!=180&&degrees!=270)throw new IllegalArgumentException("Rotation must be 90, 180 or 270.");Editor.Clipboard clipboard=session.clipboard;for(int turn=0;turn<degrees/90;turn++)clipboard=clipboard.rotateClockwise(stateText->{BlockData data=Bukkit.createBlockData(stateText);data.rotate(StructureRotation.CLOCKWISE_90);return data.getAsString();});session.clipboard=clipboard;}
                    else{if(!args[1].equals("x")&&!args[1].equals("z"))throw new IllegalArgumentException("Mirror axis must be x or z.");boolean xAxis=args[1].equals("x");session.clipboard=session.clipboard.mirror(xAxis,stateText->{BlockData data=Bukkit.createBlockData(stateText);data.mirror(xAxis?Mirror.FRONT_BACK:Mirror.LEFT_RIGHT);return data.getAsString();});}
                    session.pending=null;reply(player,session,"Clipboard transformed, including directional block states. Prepare paste to preview.");
                }
                // Copy starts a job immediately without confirm, since it changes no blocks;
                // capacity and unlocked keep it within the job limit and away from overlapping
                // jobs, and the clipboard is replaced only when tick finishes reading.
                case "copy" -> {editPermission(player);idle(player);capacity();Editor.Region region=selection(player,session);validate(player,player.getWorld(),region);unlocked(player.getWorld().getUID(),region);Job job=new Job();job.player=player;job.world=player.getWorld().getUID();job.bounds=region;job.label="Copy";job.copying=region.iterator();job.cells=new ArrayList<>();jobs.put(player.getUniqueId(),job);session.pending=null;reply(player,session,"Copy started (bounded per tick).");}
                // The clipboard placed at the target point gives the bounds to validate; the paste
                // intents themselves are produced only on confirm.
                case "paste" -> {editPermission(player);idle(player);if(session.clipboard==null)throw new IllegalArgumentException("Copy a selection first.");Editor.Clipboard clipboard=session.clipboard;Editor.Point point=coordinate(player,args);Editor.Region region=clipboard.at(point);validate(player,player.getWorld(),region);prepare(player,session,region,"paste "+clipboard.cells().size()+" blocks (includes air)",()->clipboard.paste(point));}
                case "confirm" -> {
                    editPermission(player);idle(player);capacity();
                    // The pending edit is taken and cleared before any check, so a failed or
                    // expired confirm must be prepared again.
                    Pending pending=session.pending;session.pending=null;
                    if(pending==null||System.nanoTime()>pending.expires)throw new IllegalArgumentException("No unexpired edit to confirm.");
                    if(!pending.world.equals(player.getWorld().getUID()))throw new IllegalArgumentException("World changed; prepare the edit again.");
                    // Permission, bounds, loaded chunks and overlap are checked again because time
                    // has passed since staging.
                    validate(player,player.getWorld(),pending.bounds);unlocked(pending.world,pending.bounds);
                    Job job=job(player,pending.world,pending.bounds,pending.label,new Editor.Task(pending.intents.get()));
                    jobs.put(player.getUniqueId(),job);reply(player,session,"Started "+job.label+". /du cancel stops remaining work.");
                }
                case "undo","redo" -> {
                    // undo replays the newest undo entry and redo the newest redo entry, each
                    // reversed through Editor.reverse.
                    editPermission(player);idle(player);capacity();session.pending=null;Deque<History> deque=tool.equals("undo")?session.undo:session.redo;
                    History history=deque.peekFirst();if(history==null)throw new IllegalArgumentException("Nothing to "+tool+".");
                    World historyWorld=Bukkit.getWorld(history.world);
                    if(historyWorld==null||!historyWorld.equals(player.getWorld()))throw new IllegalArgumentException("Return to the operation's world first.");
                    validate(player,historyWorld,history.bounds);unlocked(history.world,history.bounds);
                    Job job=job(player,history.world,history.bounds,tool,new Editor.Task(Editor.reverse(history.changes)));
                    // The entry leaves its deque only after all checks pass, so a refused undo
                    // keeps it; finish later files the resulting changes on the opposite stack.
                    job.historyMode=tool.equals("undo")?1:2;deque.removeFirst();jobs.put(player.getUniqueId(),job);
                    reply(player,session,"Started "+tool+"; changed/protected blocks will be skipped.");
                }
                default -> throw new IllegalArgumentException("Unknown tool. Use /du help.");
            }
        } catch(IllegalArgumentException | ArithmeticException error) {
            // A failure before the session exists, such as the session limit, has no session to
            // reply through.
            if(session==null)player.sendMessage("Allanix: "+error.getMessage());else reply(player,session,error.getMessage());
        }
    }
    /**
     * Builds an edit, undo or redo job; historyMode stays 0 unless the caller sets it.
     */
    private Job job(Player player,UUID world,Editor.Region bounds,String label,Editor.Task task) {Job job=new Job();job.player=player;job.world=world;job.bounds=bounds;job.label=label;job.task=task;return job;}
    /**
     * Stages an edit without touching blocks; timeout*1_000_000_000L is computed in long, so 30
     * seconds becomes a 30,000,000,000 ns deadline.
     */
    private void prepare(Player player,Session session,Editor.Region region,String label,Supplier<Iterator<Editor.Intent>> supplier) {
        session.pending=new Pending(player.getWorld().getUID(),region,label,supplier,System.nanoTime()+timeout*1_000_000_000L);
        reply(player,session,"Preview: "+label+" in "+region+". /du confirm within "+timeout+"s. Protected, unloaded and block-entity positions are skipped. This is a bounds preview, not an exact change count.");
    }
    private void idle(Player player) {if(jobs.containsKey(player.getUniqueId()))throw new IllegalArgumentException("An operation is running. Use /du cancel first.");}
    private void capacity() {if(jobs.size()>=maxJobs)throw new IllegalArgumentException("Global edit queue is full. Try again shortly.");}
    /**
     * Refuses bounds that overlap any running job in the same world, including other players'
     * jobs, so jobs started here do not overlap.
     */
    private void unlocked(UUID world,Editor.Region bounds) {for(Job job:jobs.values())if(job.world.equals(world)&&job.bounds.overlaps(bounds))throw new IllegalArgumentException("Another Allanix operation overlaps this region.");}
    /**
     * Called on every check and on every tick, so losing permission, leaving creative mode or
     * moving to a world not in allowed-worlds stops work in progress.
     */
    private void editPermission(Player player) {
        if(!player.hasPermission("allanix.use")||!player.hasPermission("allanix.edit"))throw new IllegalArgumentException("Missing allanix.edit permission.");
        if(creativeOnly&&player.getGameMode()!=GameMode.CREATIVE)throw new IllegalArgumentException("Creative mode is required.");
        if(!worlds.contains(player.getWorld().getName()))throw new IllegalArgumentException("This world is not enabled in Allanix/config.yml allowed-worlds.");
    }
    /**
     * One argument means the player's own block position; otherwise exactly three integers must
     * follow the tool name.
     */
    private Editor.Point coordinate(Player player,String[] args) {
        if(args.length==1){Location location=player.getLocation();return new Editor.Point(location.getBlockX(),location.getBlockY(),location.getBlockZ());}
        if(args.length!=4)throw new IllegalArgumentException("Supply no coordinates or all three integer coordinates.");
        try{return new Editor.Point(Integer.parseInt(args[1]),Integer.parseInt(args[2]),Integer.parseInt(args[3]));}catch(NumberFormatException error){throw new IllegalArgumentException("Coordinates must be integers.");}
    }
    /**
     * Both corners must be set and must belong to the player's current world.
     */
    private Editor.Region selection(Player player,Session session) {
        if(session.a==null||session.b==null||!player.getWorld().getUID().equals(session.world))throw new IllegalArgumentException("Set pos1 and pos2 in this world first.");
        return Editor.Region.between(session.a,session.b);
    }
    /**
     * Checks permission, same world, volume against max-blocks, both corners via checkPoint, and
     * finally that every chunk touched is loaded. Chunk coordinates use an arithmetic shift by 4,
     * so x=-1 maps to chunk -1 and x=17 to chunk 1.
     */
    private void validate(Player player,World world,Editor.Region region) {
        editPermission(player);
        if(!world.equals(player.getWorld()))throw new IllegalArgumentException("Operation belongs to a different world.");
        if(region.volume()>maxBlocks)throw new IllegalArgumentException("Selection exceeds max-blocks ("+maxBlocks+").");
        checkPoint(player,world,region.min());checkPoint(player,world,region.max());
        for(int chunkX=region.min().x()>>4;chunkX<=region.max().x()>>4;chunkX++) for(int chunkZ=region.min().z()>>4;chunkZ<=region.max().z()>>4;chunkZ++) if(!world.isChunkLoaded(chunkX,chunkZ))throw new IllegalArgumentException("Every selected chunk must already be loaded.");
    }
    private void checkPoint(Player player,World world,Editor.Point point) {
        // Widening to long before Math.abs keeps the absolute value of Integer.MIN_VALUE positive,
        // so the comparison holds; Y must lie from the minimum height inclusive to the maximum
        // height exclusive.
        if(Math.abs((long)point.x())>29_999_984||Math.abs((long)point.z())>29_999_984||point.y()<world.getMinHeight()||point.y()>=world.getMaxHeight())throw new IllegalArgumentException("Position is outside world bounds.");
        // Each axis is compared separately with reach, giving a cube around the player's block
        // position rather than a sphere.
        Location location=player.getLocation();if(Math.abs(point.x()-location.getBlockX())>reach||Math.abs(point.y()-location.getBlockY())>reach||Math.abs(point.z()-location.getBlockZ())>reach)throw new IllegalArgumentException("Position exceeds selection distance "+reach+".");
        // The block centre, offset by .5 on each axis, is tested against the world border.
        if(!world.getWorldBorder().isInside(new Location(world,point.x()+.5,point.y()+.5,point.z()+.5)))throw new IllegalArgumentException("Position is outside the world border.");
    }
    /**
     * Parses through Bukkit, maps the parser's IllegalArgumentException to a readable message and
     * returns the getAsString form of the parsed data.
     */
    private String state(String text) {
        if(text.length()>400)throw new IllegalArgumentException("Block state is too long.");
        BlockData data;try{data=Bukkit.createBlockData(text);}catch(IllegalArgumentException error){throw new IllegalArgumentException("Invalid block state: "+text);}
        if(!safe(data))throw new IllegalArgumentException("Block entities or denied materials are not supported: "+data.getMaterial());
        return data.getAsString();
    }
    /**
     * Rejects denied materials and any block data whose created state is a TileState, that is, a
     * block entity.
     */
    private boolean safe(BlockData data) {return !denied.contains(data.getMaterial().name())&&!(data.createBlockState() instanceof TileState);}
    /**
     * Returns the block only if it may be read or written: null for an unloaded chunk, a block
     * entity, an unsafe material or a position Protection refuses. The permission and point checks
     * throw instead of returning null, so in a copy job they stop the job.
     */
    private Block allowedBlock(Player player,World world,Editor.Point point) {
        editPermission(player);checkPoint(player,world,point);
        if(!world.isChunkLoaded(point.x()>>4,point.z()>>4))return null;
        Block block=world.getBlockAt(point.x(),point.y(),point.z());
        // getState(false) asks for the block state without taking a snapshot, which is enough for
        // the TileState test.
        return block.getState(false) instanceof TileState||!safe(block.getBlockData())||!protection.allowed(player,block)?null:block;
    }

    /**
     * Runs every tick and splits the budget across jobs: each gets the remaining budget divided by
     * the jobs not yet served, with a minimum of 1. With 500 and three jobs the first gets 166; if
     * it uses all of it, the second gets 334/2=167 and the third 167, so unused budget flows to
     * later jobs. Iterating a copy lets finish remove jobs mid-loop.
     */
    private void tick() {
        ticks++;if(jobs.isEmpty())return;
        int budget=this.budget,active=jobs.size();
        for(Job job:List.copyOf(jobs.values())) {
            if(budget<1)break;
            // active-- takes effect after the division, shrinking the divisor for the next job.
            int share=Math.max(1,budget/active--);World world=Bukkit.getWorld(job.world);
            // A job whose world is gone, whose player went offline, or whose player changed world
            // is stopped as cancelled.
            if(world==null||!job.player.isOnline()||!job.player.getWorld().equals(world)){finish(job,true,"World/player unavailable");continue;}
            // Any runtime failure, including lost permission here, is logged, stops the job as
            // cancelled and still charges its share to the budget; only IllegalArgumentException
            // messages are shown to the player.
            try{editPermission(job.player);
            // Copy jobs read up to share positions and store each state at its offset from the
            // minimum corner, so point 12,65,-5 with minimum 10,64,-5 becomes 2,1,0. A refused
            // position throws and aborts the whole copy, leaving the old clipboard. On completion
            // the clipboard gets max-min+1 per axis. Edit jobs instead advance their task by share
            // through an Access that checks allowedBlock, reads data strings and writes without
            // physics, refusing materials no longer safe; what advance returns is taken from the
            // budget.
            if(job.copying!=null){int done=0;while(done<share&&job.copying.hasNext()){Editor.Point point=job.copying.next();done++;job.visited++;Block block=allowedBlock(job.player,world,point);if(block==null)throw new IllegalArgumentException("Copy refused: protected, unloaded or unsupported block. Old clipboard retained.");job.cells.add(new Editor.Cell(new Editor.Point(point.x()-job.bounds.min().x(),point.y()-job.bounds.min().y(),point.z()-job.bounds.min().z()),block.getBlockData().getAsString()));}budget-=done;if(!job.copying.hasNext()){sessions.get(job.player.getUniqueId()).clipboard=new Editor.Clipboard(job.bounds.max().x()-job.bounds.min().x()+1,job.bounds.max().y()-job.bounds.min().y()+1,job.bounds.max().z()-job.bounds.min().z()+1,job.cells);finish(job,false,"Copied "+job.cells.size()+" blocks. Paste origin is the minimum corner.");}}
            else{budget-=job.task.advance(new Editor.Access(){public boolean allowed(Editor.Point point){return allowedBlock(job.player,world,point)!=null;}public String read(Editor.Point point){return world.getBlockAt(point.x(),point.y(),point.z()).getBlockData().getAsString();}public void write(Editor.Point point,String state){BlockData data=Bukkit.createBlockData(state);if(!safe(data))throw new IllegalArgumentException("Target material is no longer allowed.");world.getBlockAt(point.x(),point.y(),point.z()).setBlockData(data,false);}},share);if(job.task.done())finish(job,false,"Finished");}
            // Every 20 ticks, jobs still in the map show progress on the action bar; a job
            // finished earlier in this tick has left the map and is skipped.
            if(ticks%20==0&&jobs.containsKey(job.player.getUniqueId()))job.player.sendActionBar(Component.text("Allanix "+job.label+": "+(job.task==null?job.visited:job.task.visited())+"/"+job.bounds.volume()));
            }catch(RuntimeException error){getLogger().warning("Stopped "+job.label+" for "+job.player.getName()+": "+error.getClass().getSimpleName()+": "+error.getMessage());finish(job,true,"Stopped: "+(error instanceof IllegalArgumentException?error.getMessage():"server error; see console"));budget-=share;}
        }
    }
    /**
     * Removes the job first and, if the player no longer has a session, does nothing more. For
     * edit jobs, non-empty changes become a History entry: undo jobs (mode 1) push onto redo, new
     * edits and redos onto undo, and only a new edit clears redo; trim then enforces the limits.
     * Copy jobs have no task and record no history.
     */
    private void finish(Job job,boolean cancelled,String message) {
        jobs.remove(job.player.getUniqueId());Session session=sessions.get(job.player.getUniqueId());if(session==null)return;
        if(job.task!=null) {
            if(cancelled)job.task.cancel();List<Editor.Change> changes=job.task.changes();
            if(!changes.isEmpty()) {
                History history=new History(job.world,job.bounds,changes);
                if(job.historyMode==1)session.redo.addFirst(history);else {session.undo.addFirst(history);if(job.historyMode==0)session.redo.clear();}
                trim(session);
            }
            message+=". Changed "+changes.size()+", skipped "+job.task.skipped()+", visited "+job.task.visited()+".";
            getLogger().info("[audit] "+job.player.getUniqueId()+" "+job.label+" world="+job.world+" bounds="+job.bounds+" changed="+changes.size()+" cancelled="+cancelled);
        }
        reply(job.player,session,message);
    }
    /**
     * Drops the oldest entries until the entry count is at most maxEntries and the total of
     * recorded changes at most maxHistory. Undo entries go first while more than one remains or
     * redo is empty; after that the oldest redo goes, keeping the newest undo. The loop ends on
     * empty stacks since both totals are then zero.
     */
    private void trim(Session session){while(session.undo.size()+session.redo.size()>maxEntries||historySize(session)>maxHistory)if(session.undo.size()>1||session.redo.isEmpty())session.undo.removeLast();else session.redo.removeLast();}
    /**
     * Total recorded block changes across both stacks.
     */
    private int historySize(Session session){return session.undo.stream().mapToInt(history->history.changes.size()).sum()+session.redo.stream().mapToInt(history->history.changes.size()).sum();}
    /**
     * A missing corner prints as "-".
     */
    private String point(Editor.Point point){return point==null?"-":point.x()+","+point.y()+","+point.z();}
    /**
     * Always sends chat; players with the mod also get a tab-separated state message of prefix 1,
     * world key, both corners and the text, with tabs and newlines turned into spaces so the field
     * layout holds.
     */
    private void reply(Player player,Session session,String message) {
        player.sendMessage(Component.text("Allanix: "+message));
        if(session.mod&&player.isOnline())player.sendPluginMessage(this,STATE,("1\t"+player.getWorld().getKey()+"\t"+point(session.a)+"\t"+point(session.b)+"\t"+message.replace('\t',' ').replace('\n',' ')).getBytes(StandardCharsets.UTF_8));
    }
}
