/*
 * Holds as a constant the JavaScript source of the Telvenor start command. The script parses
 * process arguments into logging options and file paths. It then prints help, prints a version, or
 * resolves the paths and starts Telvenor, with or without a chan package. The class has no
 * methods, so all of the behaviour lives in the string.
 */
package cn.zennozo.support.runtime.android.libmewchan.telvenor;

/**
 * In the script, --help wins over --version, and neither starts anything. Only the text before '='
 * names an option, so --help=no still shows help. The two yes/no options become true only for
 * exactly yes, false for any other value, and stay null when absent. --log-mew-with-usages may
 * repeat, and its values are collected in order. Each path is checked with fs.exists and then
 * fs.stat, and a failure calls reject on the async chain. Errors from loading the chan package or
 * from Telvenor.start are logged as errors through a warn-level logger prefixed Telvenor Loader,
 * not thrown.
 */
public class Command {

    /**
     * Script for the start command. Arguments have the form --key=value; only the text before the
     * first '=' selects the option, and the rest is joined back, so values may contain '='.
     * Unknown arguments are treated as paths. Each path must exist: a .js file becomes the brain
     * file and a .chan file the package; files with other extensions are rejected. A directory
     * becomes the working path. A second path of the same kind is rejected, and so are a working
     * path and a package together. After all paths resolve, a working path changes the directory
     * before process.cwd and process.chdir are replaced, so later chdir calls only update the
     * stored value and never change the real process directory. A chan package is loaded and its
     * fs and require are passed to Telvenor; without one, Telvenor starts directly.
     */
    static final String MEW = "\n" +
        "var fs = require(\"fs\");\n" +
        "var path = require(\"path\");\n" +
        "\n" +
        "var mewUtil = require(\"mew_util\");\n" +
        "var Telvenor = require(\"telvenor\");\n" +
        "\n" +
        "var help = false;\n" +
        "var version = false;\n" +
        "\n" +
        "var logLevel = null;\n" +
        "var logStyle = null;\n" +
        "var logSupportMultipleLine = null;\n" +
        "\n" +
        "var printTelvenorLogo = null;\n" +
        "\n" +
        "var domain = null;\n" +
        "var name = null;\n" +
        "var timeout = null;\n" +
        "\n" +
        "var logMewWithUsages = [];\n" +
        "\n" +
        "var fileArguments = [];\n" +
        "\n" +
        "process.argv.slice(2).forEach(function (argument) {\n" +
        "\n" +
        "    switch (argument.split(\"=\")[0]) {\n" +
        "\n" +
        "        case \"--help\": { help = true; break; }\n" +
        "        case \"--version\": { version = true; break; }\n" +
        "\n" +
        "        case \"--log-level\": { logLevel = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
        "        case \"--log-style\": { logStyle = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
        "        case \"--log-support-multiple-line\": { logSupportMultipleLine = (argument.split(\"=\").slice(1).join(\"=\") === \"yes\"); break; }\n" +
        "\n" +
        "        case \"--log-mew-with-usages\": { logMewWithUsages.push(argument.split(\"=\").slice(1).join(\"=\")); break; }\n" +
        "\n" +
        "        case \"--print-telvenor-logo\": { printTelvenorLogo = (argument.split(\"=\").slice(1).join(\"=\") === \"yes\"); break; }\n" +
        "\n" +
        "        case \"--domain\": { domain = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
        "        case \"--name\": { name = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
        "        case \"--timeout\": { timeout = argument.split(\"=\").slice(1).join(\"=\"); break; }\n" +
        "\n" +
        "        default: {\n" +
        "\n" +
        "            fileArguments.push(argument);\n" +
        "\n" +
        "            break;\n" +
        "        }\n" +
        "\n" +
        "    }\n" +
        "\n" +
        "});\n" +
        "\n" +
        "if (help) {\n" +
        "\n" +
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
        "    console.log(\"\");\n" +
        "\n" +
        "} else if (version) {\n" +
        "\n" +
        "    console.log(\"0.1.0\");\n" +
        "\n" +
        "} else {\n" +
        "\n" +
        "    var logger = new mewUtil.Logger({\n" +
        "        \"logLevel\": \"warn\",\n" +
        "        \"prefix\": \"Telvenor Loader: \"\n" +
        "    });\n" +
        "\n" +
        "    var options = {\n" +
        "        \"logLevel\": logLevel,\n" +
        "        \"logStyle\": logStyle,\n" +
        "        \"logWithMultipleLineSupport\": logSupportMultipleLine,\n" +
        "        \"logMewWithUsages\": logMewWithUsages,\n" +
        "        \"printTelvenorLogo\": printTelvenorLogo\n" +
        "    };\n" +
        "\n" +
        "    var workingPath = null;\n" +
        "    var chanPath = null;\n" +
        "    var brainPath = null;\n" +
        "\n" +
        "    mewUtil.async.all(fileArguments, function (resourcePath) {\n" +
        "\n" +
        "        var filePath = path.resolve(resourcePath);\n" +
        "\n" +
        "        fs.exists(filePath, (function (exists) {\n" +
        "\n" +
        "            if (exists) {\n" +
        "\n" +
        "                fs.stat(filePath, (function (error, stats) {\n" +
        "\n" +
        "                    if (error) {\n" +
        "                        this.reject(error);\n" +
        "                    } else {\n" +
        "\n" +
        "                        if (stats.isFile()) {\n" +
        "\n" +
        "                            var extname = path.extname(filePath);\n" +
        "\n" +
        "                            if (extname === \".js\") {\n" +
        "\n" +
        "                                if (!brainPath) {\n" +
        "                                    brainPath = filePath; this.next();\n" +
        "                                } else {\n" +
        "                                    this.reject(new Error(\"Duplicated brain file path\"));\n" +
        "                                }\n" +
        "\n" +
        "                            } else if (extname === \".chan\") {\n" +
        "\n" +
        "                                if (!chanPath) {\n" +
        "                                    chanPath = filePath; this.next();\n" +
        "                                } else {\n" +
        "                                    this.reject(new Error(\"Duplicated chan file path\"));\n" +
        "                                }\n" +
        "\n" +
        "                            } else {\n" +
        "                                this.reject(new Error(\"Unknown file type at \" + resourcePath));\n" +
        "                            }\n" +
        "\n" +
        "                        } else {\n" +
        "\n" +
        "                            if (!workingPath) {\n" +
        "                                workingPath = filePath; this.next();\n" +
        "                            } else {\n" +
        "                                this.reject(new Error(\"Duplicated working path\"));\n" +
        "                            }\n" +
        "\n" +
        "                        }\n" +
        "\n" +
        "                    }\n" +
        "\n" +
        "                }).bind(this));\n" +
        "\n" +
        "            } else {\n" +
        "                this.reject(new Error(\"File not found at \" + resourcePath));\n" +
        "            }\n" +
        "\n" +
        "        }).bind(this));\n" +
        "\n" +
        "    }).then(function () {\n" +
        "\n" +
        "        if (workingPath && chanPath) {\n" +
        "            this.reject(new Error(\"Working path and chan path could not be set at the same time\"));\n" +
        "            return;\n" +
        "        }\n" +
        "\n" +
        "        if (workingPath) {\n" +
        "            process.chdir(workingPath);\n" +
        "        }\n" +
        "\n" +
        "        if (brainPath) {\n" +
        "            options.brainPath = brainPath;\n" +
        "        }\n" +
        "\n" +
        "        var load = function () {\n" +
        "            Telvenor.start(options).rejected(function (error) {\n" +
        "                logger.error(error);\n" +
        "            });\n" +
        "        };\n" +
        "\n" +
        "        var cwd = process.cwd();\n" +
        "\n" +
        "        process.cwd = function () {\n" +
        "            return cwd;\n" +
        "        };\n" +
        "\n" +
        "        process.chdir = function (path) {\n" +
        "            cwd = path;\n" +
        "        };\n" +
        "\n" +
        "        if (chanPath) {\n" +
        "\n" +
        "            var chan = mewUtil.loadChanPackage(chanPath);\n" +
        "\n" +
        "            chan.ready(function () {\n" +
        "\n" +
        "                mewUtil.registerUtilFS(chanPath, chan.fs, chan.require);\n" +
        "\n" +
        "                process.chdir(chanPath);\n" +
        "\n" +
        "                options.fs = chan.fs;\n" +
        "                options.require = chan.require.bind(chan);\n" +
        "\n" +
        "                load();\n" +
        "\n" +
        "            }).rejected(function (error) {\n" +
        "                logger.error(error);\n" +
        "            });\n" +
        "\n" +
        "        } else {\n" +
        "            load();\n" +
        "        }\n" +
        "\n" +
        "    });\n" +
        "\n" +
        "}\n";

}
