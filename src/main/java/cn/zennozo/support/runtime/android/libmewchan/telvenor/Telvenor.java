/*
 * Starts and tracks embedded script runtimes, each running a generated loader program on its own
 * core Thread, and passes values and events between Java and those runtimes. The constructor turns
 * an options map into a command line and embeds it, with environment settings, in the loader
 * script. It hands that script, a modules path and the method table to a new Thread, and start()
 * runs the thread once RTTI is ready. Static maps pair values with waiting callbacks by random id,
 * and a static set of live instances lets getCurrentTelvenor find the one owning the calling
 * thread. Events are queued under a lock and delivered in batches to registered receiver
 * functions, and the static initializer builds and starts one instance from a bundled chan
 * package.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

import cn.zennozo.support.runtime.android.libmewchan.core.Core;
import cn.zennozo.support.runtime.android.libmewchan.core.Function;
import cn.zennozo.support.runtime.android.libmewchan.core.Method;
import cn.zennozo.support.runtime.android.libmewchan.core.Thread;
import cn.zennozo.support.runtime.android.libmewchan.rtti.Handle;
import cn.zennozo.support.runtime.android.libmewchan.rtti.RTTI;
import cn.zennozo.support.runtime.android.libmewutil.CollectionSolution;
import cn.zennozo.support.runtime.android.libmewutil.StorageSolution;
import cn.zennozo.support.runtime.android.libmewutil.TypeSolution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("unused, unchecked")
public class Telvenor implements Thread.Delegate {

    /**
     * Callback kept in variableWaiters; putVariable calls it once with the value supplied for its
     * id and then drops it.
     */
    public interface Waiter {

        public void onVariableCallbacked(Object variable);

    }

    public interface Delegate {

        public void onTelvenorLoadingDidFinish(Telvenor telvenor);

    }

    /**
     * Values put while no waiter held their id, keyed by id, kept until getVariable(String) takes
     * them out.
     */
    private static Map<String, Object> variablePool;
    /**
     * Callbacks registered by getVariable(Function), keyed by the id it returned, until
     * putVariable delivers to them.
     */
    private static Map<String, Waiter> variableWaiters;

    /**
     * Takes the value out of the pool, so a second call with the same id, or a call made before
     * putVariable, returns null. A waiter registered under the id is not consulted here.
     */
    public static Object getVariable(String id) {

        final Object variable = Telvenor.variablePool.get(id);

        Telvenor.variablePool.remove(id);

        return variable;

    }

    /**
     * Asynchronous form: registers a waiter under a fresh random UUID and returns that id at once.
     * Whoever later calls putVariable with this id delivers the value straight to callback, and it
     * never enters the pool.
     */
    public static String getVariable(final Function callback) {

        final String id = UUID.randomUUID().toString();

        Waiter waiter = new Waiter() {

            public void onVariableCallbacked(Object variable) {

                // The value is converted for the callback's own thread before the call, then
                // passed as the single element of the argument list.
                variable = Handle.jsonize(callback.getThread(), variable);

                List<Object> arguments = CollectionSolution.generateList(
                    variable
                );

                callback.invoke(arguments, null);

            }

        };

        Telvenor.variableWaiters.put(id, waiter);

        return id;

    }

    /**
     * Stores the value under a fresh random UUID and returns that id for a later
     * getVariable(String).
     */
    public static String putVariable(Object variable) {

        return Telvenor.putVariable(UUID.randomUUID().toString(), variable);

    }

    public static String putVariable(String id, Object variable) {

        // A registered waiter takes precedence over the pool: the value is handed over on the
        // calling thread and the waiter is removed, so a second put with the same id goes to the
        // pool. Example: getVariable(cb) returns id A; putVariable(A, 5) calls cb with the
        // converted 5; putVariable(A, 6) then stores 6 for getVariable(A).
        if (Telvenor.variableWaiters.containsKey(id)) {

            Telvenor.variableWaiters.get(id).onVariableCallbacked(variable);
            Telvenor.variableWaiters.remove(id);

        } else {
            Telvenor.variablePool.put(id, variable);
        }

        return id;

    }

    /**
     * Set by the first start() so later calls do nothing; it is already true while the thread
     * still waits for RTTI.
     */
    private boolean started;

    private Map<String, Object> options;

    /**
     * Method table passed to the Thread together with the script; this class itself adds no
     * entries.
     */
    private Map<String, Method> methods;

    private Lock eventLock;
    /**
     * Both guarded by eventLock: events waiting for a receiver, and the receivers that each
     * flushed batch goes to.
     */
    private Queue<Object> eventQueue;
    private Set<Function> eventReceivers;

    private Thread thread;

    public Telvenor () {
        this(new HashMap<String, Object>());
    }

    /**
     * Only the keys path, printTelvenorLogo, logLevel and logMewWithUsages are accepted. Each maps
     * to a distinct argument, so the map's iteration order does not change what the loader ends up
     * with.
     */
    public Telvenor (Map<String, Object> options) {

        this.options = options;

        this.methods = new HashMap<>();

        this.eventLock = new ReentrantLock();
        this.eventQueue = new LinkedList<>();
        this.eventReceivers = new HashSet<>();


        // The loader parses process.argv from index 2, so the executable path and "mew" must stay
        // in the first two slots.
        List<String> arguments = new ArrayList<>();

        arguments.add(StorageSolution.getExecutablePath());

        arguments.add("mew");

        for (String key: options.keySet()) {

            // The path value is added without a flag, so the loader treats it as a file argument:
            // a .js file becomes the brain file, a .chan file a package, a directory the working
            // path.
            if ("path".equals(key)) {

                arguments.add(
                    (String) options.get(key)
                );

            } else if ("printTelvenorLogo".equals(key)) {

                // Only Boolean.FALSE gives "no"; any other value, including the string "false",
                // gives "yes".
                arguments.add(
                    "--print-telvenor-logo=" + (options.get(key).equals(Boolean.FALSE) ? "no" : "yes")
                );

            } else if ("logLevel".equals(key)) {

                arguments.add(
                    "--log-level=" + options.get(key)
                );

            } else if ("logMewWithUsages".equals(key)) {

                // Added once; the loader pushes each --log-mew-with-usages value into an array, so
                // this yields a one-element list.
                arguments.add(
                    "--log-mew-with-usages=" + options.get(key)
                );

            } else {
                // Any key other than the four handled ones aborts construction with an Error.
                throw new Error("Invalid option for telvenor");
            }

        }

        String modulesPath;

        // Bundled modules are copied out of the resources; if that throws IOException, a fixed
        // system path is used instead and no error surfaces.
        try {
            modulesPath = StorageSolution.ensureResourcesOutside("res/raw/modules");

        } catch (IOException ignored) {
            modulesPath = "/etc/mew_js/modules";
        }

        // The script assigns the JSON-encoded argv and the home and temp directories, then splits
        // each argument on "=" and rejoins the rest, so "--domain=a=b" yields "a=b". With --help
        // or --version it only prints. Otherwise it checks each file argument asynchronously,
        // rejecting missing paths and duplicates. It then freezes cwd in a variable so later chdir
        // calls only change what process.cwd reports. Finally it runs Telvenor.start directly, or
        // after the chan package is ready and has supplied fs and require.
        this.thread = new Thread(
            modulesPath,
            "process.argv = " + Core.toJSON(arguments) + ";" +

            " process.env.HOME = " + Core.toJSON(StorageSolution.getHomePath()) + ";" +
            " process.env.TMPDIR = " + Core.toJSON(StorageSolution.getTemporaryPath()) + ";" +
            " process.env.TMP = " + Core.toJSON(StorageSolution.getTemporaryPath()) + ";" +
            " process.env.TEMP = " + Core.toJSON(StorageSolution.getTemporaryPath()) + ";" +

            " var require = require(\"module\").prototype.require.bind(module); require(\"mew_android\");\n" +
            "var fs = require(\"fs\");\n" +
            "var path = require(\"path\");\n\n" +

            "var mewUtil = require(\"mew_util\");\n" +
            "var Telvenor = require(\"telvenor\");\n\n" +

            "var help = false;\n" +
            "var version = false;\n\n" +

            "var logLevel = null;\n" +
            "var logStyle = null;\n" +
            "var logSupportMultipleLine = null;\n\n" +

            "var printTelvenorLogo = null;\n\n" +

            "var domain = null;\n" +
            "var name = null;\n" +
            "var timeout = null;\n\n" +

            "var logMewWithUsages = [];\n\n" +

            "var fileArguments = [];\n\n" +

            "process.argv.slice(2).forEach(function (argument) {\n\n" +

                "    switch (argument.split(\"=\")[0]) {\n\n" +

                    "        case \"--help\": { help = true; break; }\n" +
                    "        case \"--version\": { version = true; break; }\n\n" +

                    "        case \"--log-level\": { logLevel = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
                    "        case \"--log-style\": { logStyle = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
                    "        case \"--log-support-multiple-line\": { logSupportMultipleLine = (argument.split(\"=\").slice(1).join(\"=\") === \"yes\"); break; }\n\n" +

                    "        case \"--log-mew-with-usages\": { logMewWithUsages.push(argument.split(\"=\").slice(1).join(\"=\")); break; }\n\n" +

                    "        case \"--print-telvenor-logo\": { printTelvenorLogo = (argument.split(\"=\").slice(1).join(\"=\") === \"yes\"); break; }\n\n" +

                    "        case \"--domain\": { domain = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
                    "        case \"--name\": { name = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
                    "        case \"--timeout\": { timeout = argument.split(\"=\").slice(1).join(\"=\"); break; }\n\n" +

                    "        default: {\n\n" +

                        "            fileArguments.push(argument);\n\n" +

                        "            break;\n" +
                    "        }\n\n" +

                "    }\n\n" +
            "});\n\n" +

            "if (help) {\n\n" +

                "    console.log(\"\");\n" +
                "    console.log(\"Start command for Telvenor's world\");\n" +
                "    console.log(\"--------------------------------------------------------------------------------\");\n" +
                "    console.log(\"                             --help  show this information\");\n" +
                "    console.log(\"                          --version  print version\");\n" +
                "    console.log(\"                        --log-level  default 'info'\");\n" +
                "    console.log(\"                        --log-style  'none', 'light' or 'dark'\");\n" +
                "    console.log(\"        --log-support-multiple-line  default 'yes'\");\n" +
                "    console.log(\"              --log-mew-with-usages  default ''\");\n" +
                "    console.log(\"                           --domain  default 'cn.zennozo.telvenor'\");\n" +
                "    console.log(\"               --print-telvenor-logo  default 'yes'\");\n" +
                "    console.log(\"                             --name  default 'telvenor'\");\n" +
                "    console.log(\"                          --timeout  default '2000'\");\n" +
                "    console.log(\"                                  *  js file as brain file\");\n" +
                "    console.log(\"                                  *  chan file as telvenor package file\");\n" +
                "    console.log(\"                                  *  directory as telvenor working directory\");\n" +
                "    console.log(\"\");\n\n" +

            "} else if (version) {\n\n" +

                "    console.log(\"" + "0.1.0" + "\");\n\n" +

            "} else {\n\n" +

                "    var logger = new mewUtil.Logger({\n" +
                "        \"logLevel\": \"warn\",\n" +
                "        \"prefix\": \"Telvenor Loader: \"\n" +
                "    });\n\n" +

                "    var options = {\n" +
                "        \"logLevel\": logLevel,\n" +
                "        \"logStyle\": logStyle,\n" +
                "        \"logWithMultipleLineSupport\": logSupportMultipleLine,\n" +
                "        \"logMewWithUsages\": logMewWithUsages,\n" +
                "        \"printTelvenorLogo\": printTelvenorLogo\n" +
                "    };\n\n" +

                "    var workingPath = null;\n" +
                "    var chanPath = null;\n" +
                "    var brainPath = null;\n\n" +

                "    mewUtil.async.all(fileArguments, function (resourcePath) {\n\n" +

                    "        var filePath = path.resolve(resourcePath);\n\n" +

                    "        fs.exists(filePath, (function (exists) {\n\n" +

                        "            if (exists) {\n\n" +

                            "                fs.stat(filePath, (function (error, stats) {\n\n" +

                                "                    if (error) {\n" +
                                "                        this.reject(error);\n" +
                                "                    } else {\n\n" +

                                    "                        if (stats.isFile()) {\n\n" +

                                        "                            var extname = path.extname(filePath);\n\n" +

                                        "                            if (extname === \".js\") {\n\n" +

                                            "                                if (!brainPath) {\n" +
                                            "                                    brainPath = filePath; this.next();\n" +
                                            "                                } else {\n" +
                                            "                                    this.reject(new Error(\"Duplicated brain file path\"));\n" +
                                            "                                }\n\n" +

                                        "                            } else if (extname === \".chan\") {\n\n" +

                                            "                                if (!chanPath) {\n" +
                                            "                                    chanPath = filePath; this.next();\n" +
                                            "                                } else {\n" +
                                            "                                    this.reject(new Error(\"Duplicated chan file path\"));\n" +
                                            "                                }\n\n" +

                                        "                            } else {\n" +
                                        "                                this.reject(new Error(\"Unknown file type at \" + resourcePath));\n" +
                                        "                            }\n\n" +

                                    "                        } else {\n\n" +

                                        "                            if (!workingPath) {\n" +
                                        "                                workingPath = filePath; this.next();\n" +
                                        "                            } else {\n" +
                                        "                                this.reject(new Error(\"Duplicated working path\"));\n" +
                                        "                            }\n\n" +

                                    "                        }\n\n" +

                                "                    }\n\n" +

                            "                }).bind(this));\n\n" +

                        "            } else {\n" +
                            "                this.reject(new Error(\"File not found at \" + resourcePath));\n" +
                        "            }\n\n" +

                    "        }).bind(this));\n\n" +

                "    }).then(function () {\n\n" +

                    "        if (workingPath && chanPath) {\n" +
                    "            this.reject(new Error(\"Working path and chan path could not be set at the same time\"));\n" +
                    "            return;\n" +
                    "        }\n\n" +

                    "        if (workingPath) {\n" +
                    "            process.chdir(workingPath);\n" +
                    "        }\n\n" +

                    "        if (brainPath) {\n" +
                    "            options.brainPath = brainPath;\n" +
                    "        }\n\n" +

                    "        var load = function () {\n" +

                        "            Telvenor.start(options).rejected(function (error) {\n" +
                        "                logger.error(error);\n" +
                        "            });\n" +

                        "        };\n\n" +

                        "        var cwd = process.cwd();\n\n" +

                        "        process.cwd = function () {\n" +
                        "            return cwd;\n" +
                        "        };\n\n" +

                        "        process.chdir = function (path) {\n" +
                        "            cwd = path;\n" +
                        "        };\n\n" +

                        "        if (chanPath) {\n\n" +

                            "            var chan = mewUtil.loadChanPackage(chanPath);\n\n" +

                            "            chan.ready(function () {\n\n" +

                                "                mewUtil.registerUtilFS(chanPath, chan.fs, chan.require);\n\n" +

                                "                process.chdir(chanPath);\n\n" +

                                "                options.fs = chan.fs;\n" +
                                "                options.require = chan.require.bind(chan);\n\n" +

                                "                load();\n\n" +

                            "            }).rejected(function (error) {\n" +
                            "                logger.error(error);\n" +
                            "            });\n\n" +

                        "        } else {\n" +
                            "            load();\n" +
                        "        }\n\n" +

                    "    });\n\n" +

            "}\n", this.methods
        );

        // Registers for thread callbacks; onThreadFinished is what removes this instance from the
        // live set.
        this.thread.setDelegate(this);

        // Added before the thread starts, so getCurrentTelvenor can find the instance as soon as
        // its thread runs; this is why the static initializer creates mewchans before building the
        // first instance.
        Telvenor.mewchans.add(this);

    }

    /**
     * Linear scan over live instances comparing each one's Thread with the caller's. Returns null
     * on a thread owned by no instance, or once the owning instance's thread has finished and left
     * the set.
     */
    public static Telvenor getCurrentTelvenor () {

        for (Telvenor telvenor: Telvenor.mewchans) {

            if (telvenor.thread.equals(java.lang.Thread.currentThread())) {
                return telvenor;
            }

        }

        return null;

    }

    public boolean isStarted() {
        return this.started;
    }

    public void start() {

        if (!this.started) {

            this.started = true;

            // The thread start is deferred until RTTI is ready, so start() may return before the
            // script begins.
            RTTI.ensureReady(new RTTI.ReadyAction() {

                public void act() {
                    Telvenor.this.thread.start();
                }

            });

        }

    }

    public boolean isFinished () {

        return !this.thread.isAlive();

    }

    /**
     * mewchans holds a strong reference from construction until onThreadFinished, so an instance
     * can only be collected, and its thread cancelled here, after it has left that set.
     */
    @Override
    protected void finalize() throws Throwable {
        this.thread.cancel(); super.finalize();
    }

    public void onThreadFunctionImported(Thread thread, String name, Function function) {

    }

    public void onThreadFinished(Thread thread) {
        Telvenor.mewchans.remove(this);
    }

    /* API */

    public void dispatchEvent(Object event) {

        // Every event enters the queue first; with no receivers it stays there until
        // registerEventReceiver flushes it.
        this.eventLock.lock();

        // The unlock is in a finally block, so an exception from a receiver does not leave the
        // lock held.
        try {

            this.eventQueue.add(event);

            if (this.eventReceivers.size() > 0) {

                // The batch is copied and the queue cleared before delivery, so each receiver gets
                // all pending events in order as one list. Because the lock is reentrant, a
                // receiver that dispatches on the same thread re-enters here and finds a cleared
                // queue.
                List<Object> events = CollectionSolution.copy(
                    this.eventQueue
                );

                this.eventQueue.clear();

                for (Function eventReceiver: this.eventReceivers) {

                    // Each receiver gets its own conversion of the batch for its thread. Example:
                    // e1 and e2 dispatched with no receiver go out together when the first
                    // receiver registers; a later e3 then reaches it alone as [e3].
                    List<Object> eventQueue = TypeSolution.cast(
                        Handle.jsonize(eventReceiver.getThread(), events)
                    );

                    eventReceiver.invoke(eventQueue, null);

                }

            }

        } finally {
            this.eventLock.unlock();
        }

    }

    public Object executeCommand(Object command) {

        return null;

    }

    public void registerEventReceiver(Function eventReceiver) {

        this.eventLock.lock();

        try {

            // A HashSet keeps receivers, so adding an equal Function again changes nothing, and
            // the order of delivery among receivers is not fixed.
            this.eventReceivers.add(eventReceiver);

            // After the add the size check always passes, so the queue decides. dispatchEvent
            // leaves events queued only while no receiver was registered, so this flush delivers
            // the events that came before the first receiver.
            if (this.eventReceivers.size() > 0 && this.eventQueue.size() > 0) {

                List<Object> events = CollectionSolution.copy(
                        this.eventQueue
                );

                this.eventQueue.clear();

                for (Function receiver: this.eventReceivers) {

                    List<Object> eventQueue = TypeSolution.cast(
                            Handle.jsonize(receiver.getThread(), events)
                    );

                    receiver.invoke(eventQueue, null);

                }

            }

        } finally {
            this.eventLock.unlock();
        }

    }

    /**
     * Live instances, from construction until their thread reports finished.
     */
    private static Set<Telvenor> mewchans;
    /**
     * Instance built and started when the class loads; the static field keeps it reachable.
     */
    private static Telvenor mascot;

    static {

        // Touched first so RTTI's shared instance exists before any Telvenor is built or started.
        RTTI.getSharedInstance();

        Telvenor.variablePool = new HashMap<>();
        Telvenor.variableWaiters = new HashMap<>();

        // Created before the mascot is built, because the constructor adds each new instance to
        // this set.
        Telvenor.mewchans = new HashSet<>();

        // Runs the bundled mascot.chan package as the file argument, with the logo off and info
        // logging.
        Telvenor.mascot = new Telvenor(
            TypeSolution.cast(
                CollectionSolution.generateMap(
                    "path", StorageSolution.getResourcePath("mascot.chan"),
                    "printTelvenorLogo", Boolean.FALSE,
                    "logLevel", "info"
                )
            )
        );

        // Loading the class therefore launches this runtime, and the thread itself starts once
        // RTTI is ready.
        Telvenor.mascot.start();

    }

}
