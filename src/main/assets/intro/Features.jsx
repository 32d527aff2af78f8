export function Features() {
  const items = ['Markdown and MDX', 'Live preview', 'Export and publish', 'Encrypted sync']
  return (
    <ul>
      {items.map((item) => <li key={item}>{item}</li>)}
    </ul>
  )
}
