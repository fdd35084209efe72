package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.MBedwars;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Monitors the CPU usage of the JVM and threads
 * <p>
 * Every second a CPU usage sample is taken, after n samples the statistics
 * are passed to the callback
 */
public class CpuMonitor {
    private final CpuSample[] samples;
    private final Consumer<CpuStatistics> callback;
    private int sampleIndex = 0;
    private int tickCount = 0;
    private long startTime = 0;


    /**
     * Initialize a CPU monitor task
     *
     * @param samples Amount of samples that has to be taken, -> runtime of the task
     * @param callback Consume the finished statistics
     */
    public CpuMonitor(int samples, Consumer<CpuStatistics> callback){
        // Must be at least 1: the timer stores a sample before it checks for completion. The array
        // length is the run time in seconds.
        this.samples = new CpuSample[samples];
        this.callback = callback;
    }

    /**
     * Start the job
     */
    public void run(){
        this.sampleIndex = 0;
        this.startTime = ManagementFactory.getRuntimeMXBean().getUptime();

        // Counts server ticks on the main thread. The timer reads and resets the count once a
        // second, so each sample's ticks is roughly ticks per second, nominally 20.
        final BukkitTask task = new BukkitRunnable(){

            @Override
            public void run(){
                tickCount++;
            }
        }.runTaskTimer(MBedwars.plugin, 1, 1);

        // This thread only creates the java.util.Timer. Sampling, aggregation and the callback all
        // run on the Timer's thread, not the server thread.
        new Thread(){

            @Override
            public void run(){
                // The first sample is taken after one second. When the array is full, the timer
                // task and the tick counter are both cancelled.
                new Timer().scheduleAtFixedRate(new TimerTask(){
                    @Override
                    public void run(){
                        final CpuSample last = sampleIndex >= 1 ? samples[sampleIndex - 1] : null;
                        final CpuSample sample = CpuSample.sample(last, tickCount);

                        tickCount = 0;
                        samples[sampleIndex++] = sample;

                        // Finished
                        if (sampleIndex == samples.length){
                            this.cancel();
                            task.cancel();

                            // Failures in aggregation or the callback are printed instead of
                            // thrown out of the timer task.
                            try{
                                final CpuStatistics statistics = CpuStatistics.aggregate(samples, startTime);

                                callback.accept(statistics);
                            } catch (Error error){
                                error.printStackTrace();
                            } catch (Exception exception){
                                exception.printStackTrace();
                            }
                        }
                    }
                }, 1000, 1000);
            }
        }.start();
    }

    /**
     * Represents a single CPU sample taken every second
     */
    private static class CpuSample {
        public final double processCpu;
        public final double systemCpu;
        public final int ticks;
        /**
         * Millisecond value computed in sample() per thread.
         */
        public final Map<Thread, Long> threadCpuTimes; // ms
        private final Map<Thread, Long> threadCpuTotals = new HashMap<>(); // ms

        public CpuSample(double process, double system, int ticks, Map<Thread, Long> times){
            this.processCpu = process;
            this.systemCpu = system;
            this.ticks = ticks;
            this.threadCpuTimes = times;
        }

        /**
         * Take a sample
         *
         * @param last Last sample that was taken
         * @param ticks The tick count
         * @return New CPU sample
         */
        public static CpuSample sample(CpuSample last, int ticks){
            // System CPU statistics
            final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            // -1 stays when the JVM's bean lacks the com.sun extension; those loads are 0..1 when
            // available.
            double process = -1.0;
            double system = -1.0;
            final Map<Thread, Long> times = new HashMap<>();
            final Map<Thread, Long> totals = new HashMap<>();

            if (bean instanceof com.sun.management.OperatingSystemMXBean){
                final com.sun.management.OperatingSystemMXBean extendedBean = (com.sun.management.OperatingSystemMXBean) bean;

                process = extendedBean.getProcessCpuLoad();
                system = extendedBean.getSystemCpuLoad();
            }

            // Thread CPU statistics
            for (Thread thread : Thread.getAllStackTraces().keySet()){
                long time = 0;

                if (last != null){
                    final Long lastTime = last.threadCpuTotals.get(thread);

                    if (lastTime != null)
                        time = lastTime.longValue();
                }

                // Thread CPU time comes in nanoseconds and is turned into milliseconds here. A -1
                // for a dead thread or disabled timing divides to 0.
                final long total = LoadTask.getThreadMXBean().getThreadCpuTime(thread.getId()) / 1000000;
                totals.put(thread, total);
                time = total - time;
                times.put(thread, time);
            }

            final CpuSample result = new CpuSample(process, system, ticks, times);
            result.threadCpuTotals.putAll(totals);
            return result;
        }
    }

    /**
     * Represents statistics that can make further statistics calculations
     */
    public static class CpuStatistics {
        public final double processCpu;
        public final double systemCpu;
        public final double averageTicks;
        public final Map<Thread, Double> threadCpu;

        public CpuStatistics(double process, double system, double ticks, Map<Thread, Double> threads){
            this.processCpu = process;
            this.systemCpu = system;
            this.averageTicks = ticks;
            this.threadCpu = threads;
        }

        /**
         * Create statistics from a set of samples
         *
         * Thread-CPU-Usage is calculated using every thread that is running at least once at
         * any sample.
         *
         * @param samples Sample range into the statistics
         * @param startTime Uptime at which the monitoring started
         * @return New CPU statistics that can calculate further information based on the range
         */
        public static CpuStatistics aggregate(CpuSample[] samples, long startTime){
            final BigDecimal[] processSamples = new BigDecimal[samples.length];
            final BigDecimal[] systemSamples = new BigDecimal[samples.length];
            final BigDecimal[] ticksSamples = new BigDecimal[samples.length];
            final Map<Thread, List<BigDecimal>> threadSamples = new HashMap<>();

            for (int i = 0; i < samples.length; i++){
                final CpuSample sample = samples[i];

                // new BigDecimal(double) keeps the exact binary value. average then rounds to two
                // decimals, so a load of 0.253 ends up as 25.0 percent.
                processSamples[i] = new BigDecimal(sample.processCpu);
                systemSamples[i] = new BigDecimal(sample.systemCpu);
                ticksSamples[i] = new BigDecimal(sample.ticks);

                for (Map.Entry<Thread, Long> entry : sample.threadCpuTimes.entrySet()){
                    List<BigDecimal> list = threadSamples.get(entry.getKey());

                    // A thread's first appearance only creates its list. Values are added from its
                    // second sample on, so a thread seen once averages 0.
                    if (list == null)
                        threadSamples.put(entry.getKey(), list = new ArrayList<>());
                    else
                        list.add(new BigDecimal(entry.getValue()));
                }
            }

            // Loads of 0..1 become percentages: samples 0.25 and 0.35 average 0.30, giving 30.0.
            // An unavailable -1 load gives -100.
            final double process = average(processSamples).doubleValue() * 100.0;
            final double system = average(systemSamples).doubleValue() * 100.0;
            final double ticks = average(ticksSamples).doubleValue();
            final Map<Thread, Double> threads = new HashMap<>(threadSamples.size());
            final long runtimeMs = ManagementFactory.getRuntimeMXBean().getUptime() - startTime;

            for (Map.Entry<Thread, List<BigDecimal>> entry : threadSamples.entrySet())
                threads.put(entry.getKey(), average(entry.getValue()).doubleValue() * samples.length / runtimeMs);

            return new CpuStatistics(process, system, ticks, threads);
        }

        /**
         * Calculate the average of all these numbers
         *
         * @param numbers List of numbers
         * @return Average number
         */
        private static BigDecimal average(List<BigDecimal> numbers){
            return average(numbers.stream().toArray(BigDecimal[]::new));
        }

        /**
         * Calculate the average of all numbers
         *
         * @param numbers Loads of numbers
         * @return Average number
         */
        private static BigDecimal average(BigDecimal... numbers){
            if (numbers.length == 0)
                return new BigDecimal(0);

            BigDecimal sum = new BigDecimal(0);

            for (BigDecimal number : numbers)
                sum = sum.add(number);

            // Rounds half up to two decimal places: {1, 1, 2} gives 1.33. An empty input gives 0.
            return sum.divide(new BigDecimal(numbers.length), 2, RoundingMode.HALF_UP);
        }
    }
}
