/*
 * Pairs a TaskResult with its feature BSON file; instances come from the Lombok builder because
 * both constructors are hidden outside this package.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import com.prirarix.pctool.plugins.inspect.entity.TaskResult;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.File;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class TaskResultAndFeatureBson {

    private File featureBsonFile;

    private TaskResult taskResult;

}
