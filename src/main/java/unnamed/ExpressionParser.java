/*
 * Holds the state for evaluating a condition expression: operand and operator stacks of 20 entries
 * each, the operator character set with its precedence table, and the expression text with a read
 * position and length. The constructor only stores the engine reference.
 */
package unnamed;

// 条件表达式解析器
public final class ExpressionParser
{
    public StoryEngine game;

    // 操作数栈，算符栈
    OpStack operandStack = new OpStack(20);

    OpStack operatorStack = new OpStack(20);

    // 运算符集合
    final String operators = "><=&|!()#";

    // 算符间的优先关系表，按 operators 的顺序排列，
    // 取值为字符 '<' '=' '>' 'E'
    final byte[][] precedence = {{62, 62, 62, 62, 62, 60, 60, 62, 62},

        {62, 62, 62, 62, 62, 60, 60, 62, 62},

        {60, 60, 62, 60, 60, 60, 60, 62, 62},

        {60, 60, 62, 62, 62, 60, 60, 62, 62},

        {60, 60, 62, 62, 62, 60, 60, 62, 62},

        {62, 62, 62, 62, 62, 62, 60, 62, 62},

        {60, 60, 60, 60, 60, 60, 60, 61, 69},

        {62, 62, 62, 62, 62, 62, 69, 62, 62},

        {60, 60, 60, 60, 60, 60, 60, 69, 61}};

    String expression;

    int position;

    int length;

    public ExpressionParser(final StoryEngine game)
    {
        this.game = game;
    }
}
