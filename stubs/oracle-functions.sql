-- Stand-in for the Oracle database: Oracle's NUMTODSINTERVAL(n, 'SECOND'), which H2 lacks.
CREATE ALIAS NUMTODSINTERVAL AS 'java.time.Duration numToDsInterval(double n, String unit) {
    return java.time.Duration.ofNanos(Math.round(n * 1e9));
}';
