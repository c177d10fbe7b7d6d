package eu.alvavan.common.correlation2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import eu.alvavan.common.curve.ArraySeries;
import eu.alvavan.common.curve.DataCurve;
import eu.alvavan.common.util.PlaceholderFormatter;
import eu.alvavan.common.sensor.logger.signal.SignalRecording;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the correlation in an external script and reads its output back.
 *
 * @param <DT> the type parameter of the sound signals
 */
public class ExternalCorrelationTool<DT> {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalCorrelationTool.class);

    private CorrelationEnvironment<DT> environment;

    /**
     * Create the correlation tool based on a given environment.
     *
     * @param environment the environment that is used by this {@link ExternalCorrelationTool}
     */
    public ExternalCorrelationTool(CorrelationEnvironment<DT> environment) {
        this.environment = environment;
    }

    /**
     * Run a wavelet correlation on the given sound signal
     *
     * @param mainSignal          one of the two signals that should be correlated
     * @param comparisonSignal    another one of the two signals that should be correlated
     * @param soundSignalDuration the sound runtime, must not be 0.0
     * @return the correlation curve read from the output of the script
     */
    public DataCurve correlate(SignalRecording<DT> mainSignal, SignalRecording<DT> comparisonSignal,
                               double soundSignalDuration) {

        LOG.info("ExternalCorrelationTool: Start correlation between {} and {} ...",
                describe(mainSignal), describe(comparisonSignal));
        long startTs = System.currentTimeMillis();

        // The environment prepares the signal files before the duration is checked, so a zero
        // duration still costs that work before the exception.
        CorrelationFiles files = environment.correlatePair(mainSignal, comparisonSignal);
        if (soundSignalDuration == 0.0) {
            throw new IllegalArgumentException("Sound runtime is 0.0, non-zero value is required for wavelet correlation");
        }
        try {
            double[] result = runScript(files.getFirstFile(), files.getSecondFile(), soundSignalDuration);
            long endTs = System.currentTimeMillis();
            LOG.info("ExternalCorrelationTool: Finished correlation between {} and {}: took {} seconds",
                    describe(mainSignal), describe(comparisonSignal), (endTs - startTs) / 1000.0);
            // The curve is centred on zero lag: for 2001 values the first index is -1000, and the
            // step is one sample period of the main signal.
            return new ArraySeries(result, -result.length / 2, 1.0 / mainSignal.getSamplingRate());
        } catch (IOException | InterruptedException e) {
            LOG.error("Error during external correlation computation", e);
            // Checked failures are wrapped so callers of correlate only see unchecked exceptions;
            // the original cause is kept.
            throw new RuntimeException(e);
        }
    }


    /**
     * Reads a list of numbers within brackets, one number per line, as written by the external script.
     *
     * @param reader the source of the data
     * @return the values read from the source
     * @throws IOException if an error during reading occurs
     */
    public static double[] readValues(Reader reader) throws IOException {
        // Values are collected boxed because their count is not known until the closing bracket is
        // read.
        List<Double> results = new ArrayList<>();
        // [ 1.4312312,
        // ...          ,
        // 2222      ]

        try (BufferedReader br = new BufferedReader(reader)) {

            boolean start = false;
            boolean end = false;

            while (!end) {
                String line = br.readLine();
                if (line == null) { // done
                    break;
                }

                line = line.trim();
                // A line holding both brackets only has its opening bracket removed, so its
                // closing bracket reaches the number parser and fails.
                if (line.startsWith("[")) {
                    start = true;
                    line = line.substring(1);
                } else if (line.endsWith("]")) {
                    end = true;
                    line = line.substring(0, line.length() - 1);
                }
                // Lines before the opening bracket are skipped; every line from the bracket on
                // must hold exactly one number, and an empty line fails to parse.
                if (start) {
                    // remove ',' from end of lines
                    try {
                        if (line.endsWith(",")) {
                            line = line.substring(0, line.length() - 1);
                        }
                        results.add(Double.parseDouble(line));
                    } catch (NumberFormatException ex) {
                        String msg = "Error during parse, not a number: '" + line + "'";
                        LOG.error(msg, ex);
                        throw new IllegalArgumentException(msg, ex);
                    }
                }
            }
            // Input that ends before a closing bracket is rejected even if numbers were read.
            if (!start || !end) {
                throw new IllegalArgumentException("no numbers found within brackets []");
            }

            return results.stream().mapToDouble(Double::doubleValue).toArray();
        }
    }

    /**
     * Save a config for the external script
     *
     * @param templateFile path to the template to use for the config
     * @param config       the config to put into the template
     * @param outputPath   the config file to create
     */
    public static void writeConfig(Path templateFile, Map<String, String> config, Path outputPath)
            throws IOException {
        // keys of the config that were not yet written
        Set<String> configKeys = new HashSet<>(config.keySet());

        // One Properties instance is reused; it is cleared per line so only the key of the current
        // line is seen.
        Properties p = new Properties();
        StringBuilder sb = new StringBuilder();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(outputPath.toFile()), StandardCharsets.UTF_8)) {
            for (String line : Files.readAllLines(templateFile)) {
                p.clear();
                // parse the key in the line and replace its value
                p.load(new StringReader(line));
                // Comments, blank lines and lines that parse to no single key are copied
                // unchanged.
                if (p.size() == 1) {
                    Map.Entry<Object, Object> rawEntry = p.entrySet().iterator().next();
                    String key = (String) rawEntry.getKey();
                    String newVal = config.get(key);
                    if (newVal != null) {
                        sb.setLength(0);
                        // The old value is kept as a comment line above the replaced key.
                        sb.append("# Replaced old value = ").append(rawEntry.getValue()).append('\n');
                        sb.append(key).append(" = ").append(newVal);
                        line = sb.toString();
                        configKeys.remove(key);
                    } // else keep the line
                }
                writer.write(line);
                writer.write('\n');
            }
            // Config keys that the template never mentioned are appended at the end, in hash set
            // order.
            for (String key : configKeys) {
                writer.write(key);
                writer.write(" = ");
                writer.write(config.get(key));
                writer.write('\n');
            }
        }
    }

    /**
     * Runs the correlation script on the given files and returns an array with all contained correlation data.
     *
     * @param firstFile  the file of the first sound signal
     * @param secondFile the file of the second sound signal
     * @param duration   the duration of the sound signal
     * @return the data contained in the output of the executed script
     * @throws IOException          if an error occurs during reading the input
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    private double[] runScript(String firstFile, String secondFile, double duration)
            throws IOException, InterruptedException {

        Path tempDir = environment.getTempDir();
        File outputFile = Files.createTempFile(tempDir, "wavelet_corr_out_", ".txt").toFile();
        Path executable = environment.getScriptPath();
        // Argument order is script, first file, optional second file, duration, then optionally
        // "-c" and the config file.
        List<String> commands = new ArrayList<>(Arrays.asList(executable.toString(), firstFile));
        if (secondFile != null) {
            commands.add(secondFile);
        }
        commands.add(Double.valueOf(duration).toString());

        Map<String, String> config = environment.getConfig();
        if (config != null && !config.isEmpty()) {
            // write properties to file and add as '-c' argument while executing
            Path configTemplate = executable.resolveSibling("config_template.ini");
            // Without a config_template.ini next to the script the config is silently not passed.
            if (Files.exists(configTemplate)) {
                Path configFile = Files.createTempFile(environment.getTempDir(), "wl_corr_config_", ".ini");
                writeConfig(configTemplate, config, configFile);
                commands.add("-c");
                commands.add(configFile.toString());
            }
        }

        LOG.info("Run correlation script {} > {}", String.join(" ", commands), outputFile);

        // Standard output and error both go to the output file, so any diagnostic text printed by
        // the script lands in the file readValues parses.
        Process p = new ProcessBuilder()
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.to(outputFile))
                .directory(environment.getTempDir().toFile())
                .command(commands)
                .start();

        LOG.info("  Correlation of {}: pid = {}", firstFile, getPid(p).orElse(-1L));

        // On a non-zero exit the output file is left in place and named in the message as a log.
        if (p.waitFor() != 0) {
            throw new RuntimeException("Error executing process, log file: " + outputFile);
        }
        boolean success = false;
        try (Reader output = new InputStreamReader(new FileInputStream(outputFile), StandardCharsets.UTF_8)) {
            double[] data = readValues(output);
            success = true;
            return data;
        } finally {
            // The output file is deleted only after a successful parse, unless temp files are
            // kept.
            if (success && !environment.isKeepTempFiles()) {
                try {
                    Files.deleteIfExists(outputFile.toPath());
                } catch (IOException ex) {
                    LOG.error("Could not delete temp output file", ex);
                }
            }
        }
    }

    /**
     * Get the PID of the given process, if possible.
     *
     * @param process the process to do some reflection
     * @return the id of the process or an empty optional
     */
    private static Optional<Long> getPid(Process process) {
        Optional<Long> pid = Optional.empty();
        try {
            // The pid is read by reflection only from a process of this class name; any other
            // process type yields an empty result.
            if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field f = process.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = Optional.of(f.getLong(process));
                f.setAccessible(false);
            }
        } catch (Exception e) {
            // A failure to read the pid is only logged, so it never stops the correlation.
            LOG.error("Could not access PID of process {} [{}]: error = {}", process, process.getClass().getName(), e);
        }
        return pid;
    }

    /**
     * Attempts to describe the given signal in a more human readable manner.
     *
     * @param signal the rec to be described
     * @return a description for the sound signal
     */
    private String describe(SignalRecording<DT> signal) {
        // Falls back to the signal id when any link in measurement, deployment or device is
        // missing.
        if (signal.getMeasurement() == null || signal.getMeasurement().getDeployment() == null
                || signal.getMeasurement().getDeployment().getDevice() == null) {
            return PlaceholderFormatter.format("SoundSignal #{}", signal.getId());
        }
        return PlaceholderFormatter.format("{} [{}]", signal.getMeasurement().getDeployment().getDevice().getSerialNo(),
                signal.getMeasurement().getMeasStartTime());
    }
}
