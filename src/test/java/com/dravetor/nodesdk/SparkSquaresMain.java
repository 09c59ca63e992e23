package com.dravetor.nodesdk;

import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

/**
 * The Spark application of the jar that the Spark test runs: sums the squares of 1 to 4 on the
 * executors and prints the sum.
 */
public class SparkSquaresMain {
    public static void main(String[] args) {
        JavaSparkContext context = new JavaSparkContext(new SparkConf().setAppName("spark-squares"));
        int sum = context.parallelize(Arrays.asList(1, 2, 3, 4)).map(x -> x * x).reduce(Integer::sum);
        System.out.println("sum of squares: " + sum);
        context.stop();
    }
}
