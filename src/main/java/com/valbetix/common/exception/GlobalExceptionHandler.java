/*
 * Turns bean-validation failures raised in any controller into a failed Result carrying the
 * message of one failed constraint. The caller sees the text written in annotations such as
 * NotBlank on EmbedRequest or LlmModel.
 */
package com.valbetix.common.exception;

import com.valbetix.common.result.Result;

import javax.validation.ConstraintViolationException;

import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 参数校验异常处理：把约束的提示信息返回给调用方
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Handles a validated request body that fails its constraints. Only the first binding error is
     * reported, so a body with two bad fields still yields a single message.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Result<Void> handleBodyInvalid(MethodArgumentNotValidException e) {
        return Result.fail(e.getBindingResult().getAllErrors().get(0).getDefaultMessage());
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public Result<Void> handleParamInvalid(ConstraintViolationException e) {
        // Handles failed method-parameter constraints. Only one violation is reported; when
        // several fail, which one depends on the iteration order of the violation set.
        return Result.fail(e.getConstraintViolations().iterator().next().getMessage());
    }
}
