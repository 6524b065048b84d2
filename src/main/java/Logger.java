/**
 * Debug log: prints each line.
 */
class Logger {
    public static void log(String line) {
        System.out.println(line);
    }
}
